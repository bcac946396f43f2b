#!/bin/sh
# Stand-in for the installation's stop script: it only records that it ran.
echo "stop" >> "$(dirname "$0")/server-state.log"
