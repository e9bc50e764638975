#!/usr/bin/env bash
# Run by pom.xml (generate-sources). Maven puts no AAR on a class path and has no aapt, so this
# unpacks the AARs that the dependency plugin copied, links the resources with Debian's aapt 1 and
# tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt 1 refuses <id name=.../>, and android:lStar is unknown to the API 29 framework.
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d/res/values/values.xml"
    fi
  fi
done
for aar in target/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > target/test-aar.jar
  unzip -qo target/test-aar.jar -d target/test-classes
done
rm -rf target/assets target/generated-sources/r
mkdir -p target/assets target/generated-sources/r target/test-classes/com/android/tools
cp -r src/main/assets/. "$cap/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets \
  -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$pkgs"
# The app's own R.java is the one in src/main/java.
rm target/generated-sources/r/br/com/drarora/entregador/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=br.com.drarora.entregador
PROPS
