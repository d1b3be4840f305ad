#!/bin/bash
# Builds the JNI side of SoundTouch (stubs/native) against Debian's libsoundtouch-dev into
# <build dir>/native/libsoundtouch.so, the name System.loadLibrary("soundtouch") looks for.
# usage: build/native.sh <build dir> [java home]
set -e
cd "$(dirname "$0")/.."
out="$1/native"
jdk="${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$jdk")"
mkdir -p "$out"
if [ ! "$out/libsoundtouch.so" -nt stubs/native/soundtouch_jni.cpp ]; then
  g++ -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/soundtouch_jni.cpp \
    -o "$out/libsoundtouch.so" -lSoundTouch
fi
