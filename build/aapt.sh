#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes and generates R (app and AAR packages) with aapt.
set -euo pipefail
target=$1; gen=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$gen" "$target/aar"
res_args=() ; pkgs=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" --extra-packages "$extra" -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
