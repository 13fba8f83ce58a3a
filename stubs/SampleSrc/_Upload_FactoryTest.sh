#!/bin/bash
# Stand-in for the course's script that writes the factory test back to the board.
# ScriptRunner runs "bash _Upload_FactoryTest.sh [<port>]" in this folder; messages go to
# standard output, failures too.
if [ -z "$1" ] || [ ! -e "/dev/$1" ]; then
  echo "FactoryTest: serial port not found: $1"
  exit 2
fi
echo "compiling FactoryTest"
echo "writing to /dev/$1"
