#!/usr/bin/env bash
# Unpacks the AARs in target/aar onto the class path, links all resources into target/app.apk for
# Robolectric and compiles the libraries' R classes; the app keeps its R.java (ids in public.xml).
set -eu
t=target
rm -rf $t/aar-x $t/gen && mkdir -p $t/aar-x $t/classes $t/gen $t/test-classes/com/android/tools
res=(-S src/main/res) pkgs=
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    # This aapt reads no <id name=...> and knows no android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2):
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -J $t/gen -F $t/app.apk \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs%:}"
rm -r $t/gen/com/gartatra
javac -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
