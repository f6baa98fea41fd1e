#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (pom.xml): unpacks the AARs that Maven
# copied into $T/aars (their classes.jar into $T/classes, their res/ for aapt), then runs Debian's
# aapt once over the app's res/ and every library's res/. It writes R.java for the app and each
# library package, the resource APK and the test_config.properties through which Robolectric
# finds them.
set -euo pipefail
T=${1:-target}
cd "$(dirname "$0")/.."
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/generated-sources/r" "$T/classes/com/android/tools"
pkgs=(com.code.app.sheetview com.code.app.view.download com.code.data.scrapper com.code.core app.ui)
res=()
# unzip says 11 when the jar has no META-INF to leave out
jar_in() { unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
for aar in "$T"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && jar_in "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar_in "$j" "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 can't read Material's time-picker and clock layouts (BUILD-NOTES.md).
    find "$d/res" -path '*layout*' \( -name 'material_clock*' -o -name 'material_*timepicker*' \
      -o -name 'material_time_*' -o -name 'material_radial*' -o -name 'material_chip_input*' \) -delete
    # aapt 1 knows no <id> tag: the same declaration as an item
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/test-classes"
for aar in "$T"/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "$X/test" && jar_in "$X/test/classes.jar" "$T/test-classes"
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
abs=$(pwd)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_assets=$abs/src/main/assets
android_custom_package=com.code.app
PROPS
