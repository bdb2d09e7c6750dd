#!/bin/bash
# unpack the classes of every AAR onto the classes folder, then let aapt make R and the resource apk
set -e
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S="-S src/main/res"; X=""
for a in $T/aars/*.aar; do d=$T/aars/$(basename $a .aar); [ -d $d ] || unzip -qo $a -d $d; done
jar() { unzip -qo "$1" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; }  # 11: a jar without META-INF
for d in $T/aars/*/; do d=${d%/}
  [ -f $d/classes.jar ] && jar $d/classes.jar
  for j in $d/libs/*.jar; do [ -f "$j" ] && jar "$j"; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S $A -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${X#:} -F $T/resources.ap_
rm -f $T/generated-sources/r/com/draronia/android/Manifest.java  # the tree holds its own
T=$(cd $T && pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
