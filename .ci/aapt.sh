#!/bin/sh
# Unpacks the AndroidX AARs that Maven copied to target/aar and compiles the app's resources with
# Debian's aapt: R classes into target/gen, the resource table into target/resources.ap_.
set -e
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null || need="$need unzip"
if [ -n "$need" ]; then
    apt-get update -q && apt-get install -y -q $need
fi
rm -rf target/gen target/aar-x
mkdir -p target/gen target/classes target/test-classes
res="-S src/main/res"
pkgs=""
for aar in target/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    x=target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    if [ -f "$x/classes.jar" ]; then
        if [ "$scope" = test ]; then
            unzip -q -o "$x/classes.jar" -d target/test-classes
        else
            unzip -q -o "$x/classes.jar" -d target/classes
        fi
    fi
    if [ "$scope" != test ] && [ -d "$x/res" ]; then
        res="$res -S $x/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs${pkgs:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages "$pkgs" -J target/gen -F target/resources.ap_
