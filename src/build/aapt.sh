#!/usr/bin/env bash
# Puts the AARs that Maven copied (target/aar) on the class paths and makes R and the resource apk
# with Debian's aapt, which Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
t=target
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    [ -f "$t/aar/main/$name.aar" ] || classes=$t/test-classes
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 takes <item type="id"/> where a few AARs write <id/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
