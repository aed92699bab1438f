#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) from the project's root: puts the classes of every
# jar and AAR that maven-dependency-plugin copied to target/libs into target/classes (once after
# a clean), builds the resource apk with Debian's aapt and compiles the R classes.
set -e
cd target
if [ ! -e aar/unpacked ]; then
  rm -rf aar
  mkdir -p aar classes
  for f in libs/*.jar; do unzip -qo "$f" -d classes; done
  for f in libs/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
    # aapt 10 (API 29) knows no android:lStar, and wants <item type="id"> for <id>.
    [ ! -d "$d/res" ] || find "$d/res" -path '*/values*/*.xml' \
      -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
  done
  touch aar/unpacked
fi
res=
packages=
for d in aar/*/; do
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
rm -rf generated-sources/r
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -F resources.ap_ \
  -J generated-sources/r --custom-package androidx.core --extra-packages "${packages#:}"
javac -nowarn -d classes $(find generated-sources/r -name R.java) ../src/main/java/com/example/temprature/R.java
