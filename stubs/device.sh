#!/bin/bash
# Stand-in for the board on a serial port. socat links a pseudo-terminal at /dev/<name>
# (default COM3) with the terminal that runs this script: a line typed here reaches the
# serial monitor, and what is written to the port shows here. Needs root to write in /dev.
exec socat -d PTY,link=/dev/${1:-COM3},raw,echo=0 STDIO
