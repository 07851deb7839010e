#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar
# (test-only ones in target/aar-test), puts their classes on the class path, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ for Robolectric.
set -eo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=org.apache.cordova
for pair in aar:classes aar-test:test-classes; do
  for aar in "$T/${pair%:*}"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$T/${pair#*:}"
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
  done
done
# framework-res.apk is API 29: a tiny apk adds android:lStar (API 31, id as in android-all 15).
mkdir -p "$T/lstar/res/values" "$T/gen" "$T/assets" "$T/test-classes/com/android/tools"
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/public.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -J "$T/gen" \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F "$T/resources.ap_" 2>&1 \
  | { grep -v 'is beyond type entryCount' || true; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorvotia.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
