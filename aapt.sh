#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes into target/classes, and compiles the app's and their resources with Debian's
# aapt into target/app.ap_, the file Robolectric loads (src/test/resources/com/android/tools).
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# What aapt 1 can't read in these AARs: <id>, forward @id/ references, format= on android: attrs
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
sed -i 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' aar/*/res/values/values.xml
sed -i 's/"@id\//"@+id\//g' aar/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J gen -F app.ap_
# The app's own R is the tracked src/main/java/com/example/fytfiles/R.java
rm gen/com/example/fytfiles/R.java
javac -nowarn -d classes $(find gen -name R.java)
