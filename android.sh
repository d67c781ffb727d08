#!/usr/bin/env bash
# The Android part of the build that Maven lacks, run at generate-sources: unpacks the AARs' classes
# (test AARs into test-classes), compiles the resources with Debian's aapt into R classes and
# target/resources.ap_, and writes the config through which Robolectric finds them.
set -e
cd "$(dirname "$0")"
T=$PWD/target
need=
command -v aapt > /dev/null || need="$need aapt"
command -v unzip > /dev/null || need="$need unzip"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
[ -z "$need" ] || { apt-get update -qq && apt-get install -y -qq $need; }
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    name=$(basename "$f" .aar) out=$T/classes
    case $f in */aar-test/*) [ -e "$T/aar/$name.aar" ] && continue; out=$T/test-classes ;; esac
    x=$T/aar-x/$name
    unzip -qo "$f" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out" -x 'META-INF/*'
    [ "$out" = "$T/classes" ] || continue
    [ -d "$x/res" ] && res+=(-S "$x/res")
    [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.moniapplication\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
