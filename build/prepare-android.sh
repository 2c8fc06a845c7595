#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# makes R from src/main/res with aapt, and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/aar-jars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aars/*.aar; do
  jar=$t/aar-jars/$(basename "$aar" .aar).jar
  [ "$jar" -nt "$aar" ] && continue
  unzip -p "$aar" classes.jar > "$jar"
  unzip -qo "$jar" -x 'META-INF/*' -d $t/classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -I "$fw" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralmezo.ANYMOBIL
CFG
