#!/usr/bin/env bash
# Runs the app in its host, Robolectric, on your own DNS queries (src/test/java/.../RunApp.java).
# Usage: ./run.sh [--rules FILE] [--host NAME=ADDRESS]... NAME[:TYPE]...   (TYPE: A, AAAA or a number)
set -euo pipefail
rules= hosts=
while [ $# -gt 0 ]; do
    case "$1" in
        --rules) rules=$(realpath "$2"); shift 2 ;;
        --host) hosts="$hosts,$2"; shift 2 ;;
        *) break ;;
    esac
done
queries=$(IFS=,; echo "$*")
cd "$(dirname "$0")"
exec mvn -q -B -ntp -Dstyle.color=never test -Dtest=RunApp -Drun.rules="$rules" -Drun.hosts="${hosts#,}" -Drun.queries="$queries"
