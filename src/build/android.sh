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
# What the update server stand-in (stubs/update-server) serves from target/updates: this app as
# version 1.0.1, signed with a key made here, which the tests also give the installed app; and
# another app's package (target/other-app.apk) for the tests to serve in its place.
mkdir -p $target/updates
[ -f $target/signer.p12 ] || keytool -genkeypair -keystore $target/signer.p12 -storetype PKCS12 \
  -storepass nexo-pilot -alias nexo -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Nexo -noprompt
update=(aapt package -f --auto-add-overlay --no-version-vectors --replace-version --version-code 2
  --version-name 1.0.1 -M src/main/AndroidManifest.xml "${sources[@]}" -A $target/assets
  -I /usr/share/android-framework-res/framework-res.apk)
"${update[@]}" -F $target/update.ap_
"${update[@]}" --rename-manifest-package com.belteto.maintenance.other -F $target/other-app.apk
zipalign -f 4 $target/update.ap_ $target/update-aligned.apk
apksigner sign --ks $target/signer.p12 --ks-pass pass:nexo-pilot --v4-signing-enabled false \
  --out $target/updates/nexo.apk $target/update-aligned.apk
printf 'Versión 1.0.1 del piloto.\n' > $target/updates/notes.txt
