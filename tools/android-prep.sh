#!/bin/bash
# Prepares the Android parts of the Maven build: the AARs' classes into target/classes, the app's,
# Capacitor's and the AARs' resources packaged by Debian's aapt into target/resources.ap_ with the
# libraries' R classes, Robolectric's test_config.properties, and two small APKs for the update tests.
# Usage: android-prep.sh <basedir> <targetdir> <capacitor's src/main>
set -euo pipefail
B=$1; T=$2; CAP=$3
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/apks"
pkgs=com.getcapacitor.android; sargs=(-S "$B/src/main/res" -S "$CAP/res")
for f in "$T"/aar/*.aar; do
  d=$X/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 (Android 10) knows neither the <id> shorthand nor API 31's android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    sargs+=(-S "$d/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" \
  "${sargs[@]}" -A "$B/src/main/assets" -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$pkgs"
# The app keeps its committed R.java (res/values/public.xml pins its ids).
rm -f "$GEN/com/garsaza/cabine/R.java"
# Library code compiled against API 31+ reads ColorStateListItem_android_lStar: alias it to the app attr.
for r in $(grep -l 'int ColorStateListItem_lStar=' -r "$GEN"); do
  sed -i -E 's#(public static final int ColorStateListItem_lStar=([0-9]+);)#\1\n        public static final int ColorStateListItem_android_lStar=\2;#' "$r"
done
# Robolectric's assets: the app's and Capacitor's native-bridge.js.
mkdir -p "$T/merged-assets"; cp -r "$B/src/main/assets/." "$CAP/assets/." "$T/merged-assets/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=com.garsaza.cabine
P
# Update packages as a server would serve them: one of this app, one of another package.
for p in com.garsaza.cabine com.example.other; do
  mkdir -p "$T/apks/$p"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="2"/>\n' "$p" > "$T/apks/$p/AndroidManifest.xml"
  aapt package -f -M "$T/apks/$p/AndroidManifest.xml" -I "$FW" -F "$T/apks/$p.apk"
done
