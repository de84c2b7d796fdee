#!/usr/bin/env bash
# Build step run by Maven before compiling: fetches Capacitor with npm, puts the AARs' classes on the
# class path and links every resource with Debian's aapt into target/app.ap_, which Robolectric loads.
set -euo pipefail
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/assets" "$t/lstar" "$t/generated-sources/r" && mkdir -p "$t/classes" "$t/assets" "$t/lstar/res/values" "$t/generated-sources/r"
res=() pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
# androidx.core reads android:lStar (API 31), which the API 29 framework-res.apk lacks: link it from a tiny package.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I /usr/share/android-framework-res/framework-res.apk -F "$t/lstar.apk"
cp -r $cap/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/app.ap_"
mkdir -p "$t/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/classes/com/android/tools/test_config.properties"
