#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar unpacked into
# target/classes, or target/test-classes for the test ones), then makes R.java and the resource
# package target/app.ap_ with Debian's aapt.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
rm -rf $t/aar-res
mkdir -p $t/aar-res
packages=mobi.alriro.ffplayerlib
resources=
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    case $name in androidx.test*) out=$t/test-classes ;; esac
    unzip -p "$aar" classes.jar > $t/classes.jar
    unzip -qo $t/classes.jar -d $out -x 'META-INF/*' > /dev/null
    if unzip -Z1 "$aar" | grep -q '^res/.*[^/]$'; then
        unzip -qo "$aar" 'res/*' -d $t/aar-res/$name
        resources="$resources -S $t/aar-res/$name/res"
        packages="$packages:$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)"
    fi
done
rm -f $t/classes.jar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/app.ap_ --extra-packages $packages
