#!/bin/sh
# Builds the View connection server stand-in (libviewServerInfo.so) into the folder given as
# argument, or stubs/view/target/. Needs gcc and a JDK (for the JNI headers).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-$HERE/target}
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libviewServerInfo.so" "$HERE/viewServerInfo.c"
echo "$OUT/libviewServerInfo.so"
