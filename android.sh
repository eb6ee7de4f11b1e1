#!/bin/sh
# Unpacks the AARs in target/deps.properties into target/classes; aapt makes target/res.apk and R.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes
res=
pkgs=
for p in $(sed -n 's/^.*:aar=//p' $t/deps.properties); do
    d=$t/aar/$(basename "$p" .aar)
    unzip -qo "$p" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
    done
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither API 31+ folders nor <id name=...>
        rm -rf "$d"/res/*-v3[1-9]
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages "${pkgs#:}" -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
