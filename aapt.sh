#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs' classes into target/classes and packages the app's and the AARs'
# resources with Debian's aapt into target/app.apk, compiling the AARs' R classes beside them.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then
    # aapt version 1 does not know <id name="…"/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm gen/com/example/myapplication/R.java
javac -nowarn -d classes $(find gen -name R.java)
