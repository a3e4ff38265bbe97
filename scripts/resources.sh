#!/usr/bin/env bash
# Runs in Maven's generate-sources: unpacks the aars that maven-dependency-plugin copied to target/aars
# (classes into target/classes, res for aapt), then has Debian's aapt make R.java for the app and each
# library, and a resources apk and manifest for each target that Robolectric reads through
# target/targets/<id>/config/com/android/tools/test_config.properties.
# $1: the application id of this build; the other targets' apks are made too, for their tests.
set -euo pipefail
cd "$(dirname "$0")/.."
app_id="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"
rm -rf "$target/aar-res"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not take <id name=".."/>; the same declaration as an item does.
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
for id in "$app_id" com.droid.mobile.clubhouseonline com.droid.mobile.posonbrowser; do
    out="$target/targets/$id"
    mkdir -p "$out/config/com/android/tools"
    # aapt 1 does not expand ${applicationId} (the FileProvider authority): the build does.
    sed "s/\${applicationId}/$id/g" src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
    r_args=()
    [ "$id" = "$app_id" ] && r_args=(-m -J "$target/generated-sources/r")
    aapt package -f --auto-add-overlay -M "$out/AndroidManifest.xml" "${res_args[@]}" \
        -I "$framework" ${extra:+--extra-packages "$extra"} --rename-manifest-package "$id" \
        "${r_args[@]}" -F "$out/resources.apk"
    printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$(pwd)/$out/resources.apk" "$(pwd)/$out/AndroidManifest.xml" \
        > "$out/config/com/android/tools/test_config.properties"
done
