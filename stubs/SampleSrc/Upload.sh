#!/bin/bash
# Stand-in for the course's compile-and-upload script, which needs the board's toolchain.
# ScriptRunner runs "bash Upload.sh <sketch file name> [<port>]" in this folder. Messages go
# to standard output, failures too.
sketch=$(find . -type f -name "$1" | head -n 1)
if [ -z "$1" ] || [ -z "$sketch" ]; then
  echo "Upload: sketch not found: $1"
  exit 1
fi
if [ -z "$2" ] || [ ! -e "/dev/$2" ]; then
  echo "Upload: serial port not found: $2"
  exit 2
fi
echo "compiling $sketch"
echo "writing to /dev/$2"
