#!/usr/bin/env bash
# Run by the Maven build: unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes), and compiles their res with the app's through Debian's aapt into
# target/app.ap_ (what Robolectric loads) and the libraries' R classes. R.java stays the app's only R.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt v1 reads neither aapt2's <id name=.../> nor attributes newer than Android 10.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
rm -rf aar/core-splashscreen-*/res/values-v31
mkdir -p generated-sources/r classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/app.ap_" > classes/com/android/tools/test_config.properties
