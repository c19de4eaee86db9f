#!/usr/bin/env bash
# Unpacks each AAR's classes.jar (and libs/*.jar) into the android-deps module's classes folder.
set -euo pipefail
aars=$1 out=$2
mkdir -p "$out" && tmp=$(mktemp -d) && trap 'rm -rf "$tmp"' EXIT
for aar in "$aars"/*.aar; do
    rm -rf "$tmp"/* && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        # Kotlin needs each library's META-INF/*.kotlin_module to find its top-level functions.
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out" && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
    done
done
exit 0
