#!/bin/bash
# Turns the unpacked AARs, the Capacitor library and src/main into what javac and Robolectric
# read: library classes in target/classes, R classes from Debian's aapt and the packaged
# resources in target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $target/libres $target/assets $target/generated-sources/r
mkdir -p $target/classes $target/libres $target/assets $target/generated-sources/r
sources=(-S src/main/res)
packages=com.getcapacitor.android
for file in $target/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"

  unzip -qo "$aar/classes.jar" -d $target/classes -x 'META-INF/*' 2>/dev/null || true
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" $target/libres/$name
    sources+=(-S $target/libres/$name)
    packages=$packages:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
cp -r $capacitor/res $target/libres/capacitor
sources+=(-S $target/libres/capacitor)
# Debian's aapt predates <id> tags and android:lStar (API 31): write ids as items, and keep the
# lStar styleable index under a local attribute that older platforms never set.
find $target/libres -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
cp -r src/main/assets/. $capacitor/assets/. $target/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${sources[@]}" -A $target/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $target/generated-sources/r --extra-packages $packages -F $target/resources.ap_
# The app keeps its own hand-written R with fixed ids; public.xml pins the same values.
rm $target/generated-sources/r/com/belteto/maintenance/pilot/R.java
