#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied into target/aar
# (and target/aar-test), puts their classes on the class path, runs Debian's aapt over the app's
# resources and every AAR's resources to make R.java and target/resources.ap_, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$1" && pwd)
target=$(mkdir -p "${2:-$base/target}" && cd "${2:-$base/target}" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = folder of AARs, $2 = classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$out" ]; then
      mkdir -p "$out"
      (cd "$out" && unzip -qqo "$aar")
    fi
    if [ -f "$out/classes.jar" ]; then
      (cd "$2" && unzip -qqo "$out/classes.jar" -x 'META-INF/*')
    fi
    for jar in "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$2" && unzip -qqo "$jar" -x 'META-INF/*'); fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  out="$target/aar-unpacked/$(basename "$aar" .aar)"
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$app_pkg
PROPS
