#!/usr/bin/env bash
# Puts the classes of every AAR that Maven copied to target/aar onto the class path (target/classes),
# then makes com.As7ab.R and each library's R with Debian's aapt, and the config Robolectric reads.
set -euo pipefail
root=$(pwd)
aar_dir=target/aar
out=target/classes
gen=target/generated-sources/r
mkdir -p "$out" "$gen"
res_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aar_dir/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_"
mkdir -p "$out/com/android/tools"
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_custom_package=com.As7ab
PROPS
