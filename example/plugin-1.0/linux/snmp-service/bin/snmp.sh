#!/bin/sh
echo snmp
