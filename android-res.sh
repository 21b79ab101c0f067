#!/usr/bin/env bash
# Android resources for a plain Maven build. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR to target/aar/<groupId>.<artifactId>.aar.
# Needs the Debian packages aapt, android-framework-res and unzip.
# Usage: android-res.sh BASEDIR TARGETDIR
# The library's assets and the example app's (example/) go into one resource package.
set -euo pipefail
base=$1; target=$2
aars=$target/aars
gen=$target/generated-sources/aapt
classes=$target/classes
mkdir -p "$classes" "$target/test-classes/com/android/tools"

# (a) unpack each AAR; its classes.jar goes to target/classes, which is on the compile
#     and test class paths (maven-jar-plugin packs only fox/** without R classes).
rm -rf "$aars"
for f in "$target"/aar/*.aar; do
  d=$aars/$(basename "$f" .aar)
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # aapt v1 does not know the <id name=".."/> shorthand (lifecycle >= 2.3, savedstate >= 1.1)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
done
rm -rf "$classes/META-INF"

# (b) one aapt run: own res/ first (it wins), every AAR's res/ as an overlay;
#     R.java for fox.ninetales and for every AAR's package, all with the same ids.
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
# the example app's manifest is the app's, as in an app's build; R is the library's, fox.ninetales
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/example/AndroidManifest.xml" --custom-package fox.ninetales \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" \
  -A "$base/src/main/assets" -A "$base/example/assets" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/resources.ap_"

# (c) Robolectric (binary resources) finds the app through this class path resource
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/example/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fox.ninetales
PROPS
