#!/bin/bash
# Android resources for the Maven build (generate-sources): puts the unpacked AARs' classes on the class path,
# runs Debian's aapt v1 over the app's and the AARs' resources (R.java for the app and each library package,
# one set of ids, and a resource APK), and tells Robolectric where they are.
# Usage: android-res.sh <build directory>
set -e
T=$1
P=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

# each AAR unpacked once into a folder of its own
for kind in aar aar-test; do
  for a in "$T/$kind-files"/*.aar; do
    d="$T/$kind/$(basename "$a" .aar)"
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  done
done

res=(-S "$P/src/main/res")
extra=()
for d in "$T"/aar/*/; do
  # classes of the AAR (and the jars it bundles) join the app's class path
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true; done
  [ -d "$d"res ] || continue
  # aapt v1 knows no <id name="x"/> tag
  grep -rl '<id name=' "$d"res --include='*.xml' 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$d"res)
  if [ -s "$d"R.txt ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
for d in "$T"/aar-test/*/; do
  [ -f "$d"classes.jar ] && unzip -qo "$d"classes.jar -d "$T/test-classes" -x "META-INF/*" 2>/dev/null || true
done

# merged assets: the app's own
rm -rf "$T/assets" && cp -r "$P/src/main/assets" "$T/assets"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$P/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -I "$FRAMEWORK" -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=org.weltebex.weltebex
EOF
