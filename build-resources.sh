#!/usr/bin/env bash
# Android resources with Debian's aapt, run by Maven in generate-sources after the AARs are copied
# into target/aars: R for the app, the SDK and each AAR's package, the resource package Robolectric
# loads (target/resources.ap_), and each AAR's classes in target/classes, since Maven puts no AAR on
# a class path.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
gen=target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" target/classes

res=()
packages=auto.whiterhino.wrsdk
for file in target/aars/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    unzip -qo "${aar}classes.jar" -d target/classes
    for jar in "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$aar/res" ] || continue
    # aapt 1 refuses <id name="x"/> in values files; <item type="id" name="x"/> says the same.
    find "$aar/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$packages" -F target/resources.ap_
