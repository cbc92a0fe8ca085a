#!/bin/sh
# Unpacks the Support Library aars into the class output and runs aapt once over the app's res/
# and the aars' res/, giving R for the app and for each library package.
set -e
T=$(pwd)/target
mkdir -p "$T/classes" "$T/r" "$T/test-classes/com/android/tools"
S=""; P=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/classes" && unzip -qo "$jar")
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S="$S -S $d/res"
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    P="${P:+$P:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S res $S \
  --extra-packages "$P" -J "$T/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/AndroidManifest.xml
android_custom_package=polis.app.callrecorder
EOF
