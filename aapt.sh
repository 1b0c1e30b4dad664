#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path (target/classes; the test-only androidx.test AARs in target/test-classes),
# has Debian's aapt make R and the resource apk, and tells Robolectric where the manifest and that apk are.
set -e
cd target
res=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in aar/androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages com.example.hp.htmlqrsample:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.google.zxing.client.android
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cylevan.hp.htmlqrsample\n' \
    "$(cd ../src/main && pwd)/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
