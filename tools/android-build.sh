#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that Maven copied to target/aar, puts their classes beside ours,
# runs Debian's aapt once per package for R.java and once for the resource APK,
# and hands the APK, manifest and assets to Robolectric through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$PWD/src/main/AndroidManifest.xml"
GEN="$T/generated-sources/r"
rm -rf "$T/aar/unpacked" "$GEN" "$T/assets"
mkdir -p "$GEN" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

RES=(-S "$PWD/src/main/res")
PACKAGES=(com.test.user com.jalvibex.library)
[ -d "$PWD/src/main/assets" ] && cp -r "$PWD/src/main/assets/." "$T/assets/"
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  done
done

AAPT=(aapt package -f --auto-add-overlay -M "$MANIFEST" "${RES[@]}" -I "$FW")
for pkg in "${PACKAGES[@]}"; do
  out="$GEN/${pkg//.//}"; mkdir -p "$out"
  "${AAPT[@]}" -J "$out" --custom-package "$pkg"
done
"${AAPT[@]}" -A "$T/assets" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$T/assets
android_custom_package=com.test.user
PROPS
