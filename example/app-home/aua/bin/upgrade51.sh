#!/bin/sh
# Example upgrade script: RunUpgrade51 runs it with the product home as its only argument.
echo "upgraded $1 on $(date)" > "$1/aua/upgrade51.done"
