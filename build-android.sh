#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (called by pom.xml in generate-sources):
# unpacks the AARs that copy-dependencies left in target/aar, links all resources with Debian's
# aapt2 into target/resources.ap_ and the R classes, puts the AARs' classes on the class paths and
# writes the file through which Robolectric finds the manifest and the linked resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

overlays=() packages=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    # the app's own AARs go to the main classes, test-only ones (androidx.test) to the test classes
    out=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -f "$T/aar/main/$name.aar" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
        overlays+=(-R "$T/res/$name.zip")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.core.R is the project's own committed file
        [ "$pkg" != androidx.core ] && packages+=("$pkg")
    fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"

# keep the ids of the committed androidx.core.R: one "com.velravel:type/name = id" line a field
awk '/static final class/ { type = $5 }
     /public static final int [A-Za-z_0-9]+ = 0x7f/ && type != "styleable" {
         name = $5; id = $7; sub(/;/, "", id)
         if (type == "style") gsub(/_/, ".", name)
         print "com.velravel:" type "/" name " = " id }' src/main/java/androidx/core/R.java > "$T/res/ids.txt"

aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml -o "$T/resources.ap_" \
    --java "$T/generated-sources/r" --auto-add-overlay --stable-ids "$T/res/ids.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" -R "$T/res/app.zip"
rm -rf "$T/generated-sources/r/androidx/core"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.velravel
PROPS
