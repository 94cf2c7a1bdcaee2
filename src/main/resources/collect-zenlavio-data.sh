#!/bin/sh
# Gathers support data (the logs and config folders of the current directory) into one archive.
# Usage: collect-zenlavio-data.sh [--pd] [--no-collector] --file=OUT.tar.bz2
out=support-data.tar.bz2
for a in "$@"; do case "$a" in --file=*) out="${a#--file=}";; esac; done
set -- $(ls -d logs config 2>/dev/null)
[ $# -gt 0 ] || exit 0
exec tar -cjf "$out" "$@"
