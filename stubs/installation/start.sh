#!/bin/sh
# Stand-in for the installation's start script: it only records that it ran.
echo "start" >> "$(dirname "$0")/server-state.log"
