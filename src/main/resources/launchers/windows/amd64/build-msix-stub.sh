#!/usr/bin/env bash
# Rebuilds MSIXInstallStub.exe with Debian's mingw-w64 (gcc-mingw-w64-x86-64). The icon and the two PNG resources are
# blank placeholders that the packager replaces with the app's icons. No relocation section, so .rsrc stays the last
# section and can grow.
set -euo pipefail
cd "$(dirname "$0")"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
x86_64-w64-mingw32-windres MSIXInstallStub.rc -O coff -o "$tmp/MSIXInstallStub.res"
x86_64-w64-mingw32-gcc -Os -s -mwindows -Wl,--disable-reloc-section -o MSIXInstallStub.exe MSIXInstallStub.c "$tmp/MSIXInstallStub.res" -lshell32
