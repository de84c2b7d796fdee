#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor, unpacks the AARs, links all resources into target/app.ap_.
set -euo pipefail
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/assets" "$t/generated-sources/r" && mkdir -p "$t/assets" "$t/generated-sources/r" "$t/lstar/res/values" "$t/classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  # aapt v1 rejects the <id name="x"/> shorthand
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$d/res")
done
# androidx.core reads android:lStar, which the API 29 framework-res.apk lacks
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I $fw -F "$t/lstar.apk"
cp -r $cap/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A "$t/assets" \
  -I $fw -I "$t/lstar.apk" --custom-package com.getcapacitor.android --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/classes/com/android/tools/test_config.properties"
