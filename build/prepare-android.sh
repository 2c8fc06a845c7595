#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes R
# (the app's and each AAR's) from src/main/res and the AARs' res/ with aapt into one resource
# package with the assets (the UI package stand-in src/main/ui, zipped as the embedded UI asset,
# and the database assets),
# and writes the config Robolectric reads.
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
mkdir -p $t/assets && rm -f $t/assets/embededui_*.zip
(cd src/main/ui && zip -qr "$OLDPWD/$t/assets/embededui_V1.0.0_C10.zip" .)
# The app's database asset: a zip of xtooldb.db, here an empty SQLite file whose tables the app
# creates on first use.
rm -f $t/xtooldb.db && touch $t/xtooldb.db && (cd $t && zip -q - xtooldb.db > assets/xtooldb)
# The VIN database asset: a zip of one database folder, which the VIN installer unzips, marks
# with its version and renames; here an empty database (no maker's piece folders) with its
# version file, 5.6.0.
rm -rf $t/vindb && mkdir -p $t/vindb/vindb && printf 5.6.0 > $t/vindb/vindb/version \
  && (cd $t/vindb && zip -q - vindb/version > ../assets/vindb)
[ -f $t/aar-res.txt ] || python3 build/aar-res.py "$fw" > $t/aar-res.txt
libs=() packages=""
while read -r res package; do libs+=(-S "$res"); packages="$packages:$package"; done < $t/aar-res.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  --extra-packages "${packages#:}" -A $t/assets -I "$fw" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralmezo.ANYMOBIL
CFG
