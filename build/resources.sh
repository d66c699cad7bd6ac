#!/usr/bin/env bash
# Compiles src/main/res with the AndroidX/Material resources through Debian's aapt (v1), writes R.java
# for the app and every library package, the resources APK, and the test_config.properties that
# Robolectric reads; puts each AAR's classes where javac and surefire see them.
# The five rewrites of the library res copies are those of shared/BUILD-NOTES.md.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/libres" "$t/generated-sources/r" "$t/aar"
for f in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  [ -f "$f" ] || continue
  d="$t/aar/$(basename "$(dirname "$f")")/$(basename "$f" .aar)"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
done
mkdir -p "$t/libres" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=()
resdirs=()
for aar in "$t"/aar/aars/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$t/libres/$name"
  for q in "$t/libres/$name"/*-v*; do
    [[ $q =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] >= 31 )) && rm -rf "$q"
  done
  find "$t/libres/$name" -path '*/values*/*.xml' -exec perl -0pi -e '
    s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<id\s+name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
    s/<attr\b([^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*")/<attr$1$2/g;
    s/<attr\b([^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"/<attr$1/g;
    s/<dimen\s+name="([^"]+)"\s*>([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  ' {} +
  find "$t/libres/$name" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  resdirs+=(-S "$t/libres/$name")
done
for aar in "$t"/aar/test-aars/*/; do
  [ -d "$t/aar/aars/$(basename "$aar")" ] && continue
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${resdirs[@]}" "${assets[@]}" -I "$framework" --auto-add-overlay --extra-packages "$extra" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=su.welnenix.vpn
PROPS
