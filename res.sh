#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies (their classes into
# target/classes, test ones into target/test-classes), then links all resources with Debian's aapt
# and writes R for the app and for each library.
set -e
cd "$(dirname "$0")"
B=$(pwd)/target
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/generated-sources/r" "$B/classes" "$B/test-classes"
unpack() {
    for f in "$1"/*.aar; do
        [ -f "$f" ] || continue
        d=$B/aar/$(basename "$f" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j" && rm -rf META-INF); fi
        done
    done
}
unpack "$B/aar-libs" "$B/classes"
unpack "$B/aar-test-libs" "$B/test-classes"
# aapt v1 reads older resource syntax than these libraries were built with.
find "$B/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
find "$B/aar" \( -path '*/res/layout*' -o -path '*/res/xml*' -o -path '*/res/menu*' \) -name '*.xml' \
    -exec sed -i 's#="@id/#="@+id/#g' {} +
libs=() pkgs=()
for d in "$B"/aar/*/; do
    if [ -d "$d/res" ]; then libs+=(-S "$d/res"); fi
    pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S stubs/res "${libs[@]}" \
    -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$extra"
