#!/usr/bin/env bash
# Builds R and the resource APK with Debian's aapt from the app's res and every AAR's res,
# and puts each AAR's classes on the compile and test classpath (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res_args=(-S src/main/res)
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
pkgs=()
for d in "$T"/aars/*/; do
  d=${d%/}
  if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unzipped" ]; then
    unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null
    touch "$d/.unzipped"
  fi
  if [ -d "$d/res" ]; then
    if [ ! -f "$d/.fixed" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      touch "$d/.fixed"
    fi
    res_args+=(-S "$d/res")
  fi
  if [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$FW" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" --no-version-vectors \
  > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.briberex.kettlemind
android_merged_assets=$root/src/main/assets
PROPS
