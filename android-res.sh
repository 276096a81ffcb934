#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the aars that dependency:copy-dependencies
# put in target/aar, puts their classes on the main and test class paths, builds R and the binary
# resources with Debian's aapt, and writes the config Robolectric reads them from.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
res=(-S src/main/res)
pkgs=""
for kind in main test; do
    out=target/classes
    [ "$kind" = test ] && out=target/test-classes
    mkdir -p "$out"
    for aar in target/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.eldavex.mycham
EOF
