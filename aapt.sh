#!/bin/sh
# Run by Maven in generate-sources (see pom.xml). Maven leaves AARs off the class path, so this
# unpacks each AAR in target/aar, copied there by the dependency plugin, puts its classes into
# target/classes, where javac and the tests find them, and compiles the app's resources together
# with every AAR's through Debian's aapt: R.java for the app and for each library package, and the
# resources apk that src/test/resources/com/android/tools/test_config.properties hands Robolectric.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes
resources=
packages=
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        resources="$resources -S $dir/res"
    fi
    packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | paste -sd:)" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
