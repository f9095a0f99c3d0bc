#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven cannot put AARs on a class path, so this
# unpacks their classes into target/classes (test-only AARs into target/test-classes), builds the
# app's resources with Debian's aapt into target/resources.ap_ for Robolectric, and writes the
# library R classes that the AARs' code reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/run" "$T/generated-sources/r"

# 1. Classes, unpacked only when the AAR set changed (material-icons-extended is the slow one).
stamp=$(ls "$T"/aars/main "$T"/aars/test | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aars.stamp" 2>/dev/null)" != "$stamp" ]; then
    rm -rf "$T/aar"
    for aar in "$T"/aars/test/*.aar; do
        name=$(basename "$aar" .aar)
        if [ -f "$T/aars/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
        mkdir -p "$T/aar/$name"
        unzip -q -o "$aar" -d "$T/aar/$name"
        for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
            [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$dest"
        done
        # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>.
        if [ -d "$T/aar/$name/res" ] && [ "$dest" = "$T/classes" ]; then
            find "$T/aar/$name/res" -path '*/values*/*.xml' -exec \
                sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
        fi
    done
    echo "$stamp" > "$T/aars.stamp"
fi

# 2. Attributes newer than Debian's API-29 framework, declared with their platform ids in a tiny
#    extra framework package.
mkdir -p "$T/framework-extra/res/values"
cat > "$T/framework-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/framework-extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$T/framework-extra/AndroidManifest.xml" -S "$T/framework-extra/res" \
    -I "$FRAMEWORK" -F "$T/framework-extra.apk" 2>/dev/null

# 3. The app's resources with every library's, and the full R.
res_args=(-S src/main/res)
for d in "$T"/aar/*/res; do
    name=$(basename "$(dirname "$d")")
    [ -f "$T/aars/main/$name.aar" ] && res_args+=(-S "$d")
done
rm -rf "$T/r-full"; mkdir -p "$T/r-full"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" -I "$T/framework-extra.apk" -F "$T/resources.ap_" -J "$T/r-full" 2>&1 \
    | grep -v 'entry index beyond entryCount' || true
[ -f "$T/resources.ap_" ]

# 4. The first commit's org.selnefen.app.R stays; the full R goes to another package with open
#    nested classes, and each library package gets an R whose nested classes extend them.
out="$T/generated-sources/r"
rm -rf "$out"; mkdir -p "$out/org/selnefen/app/full"
sed -e 's/^package org.selnefen.app;/package org.selnefen.app.full;/' \
    -e 's/public static final class/public static class/' \
    "$T/r-full/org/selnefen/app/R.java" > "$out/org/selnefen/app/full/R.java"
classes=$(grep -oE 'public static class [a-z_]+' "$out/org/selnefen/app/full/R.java" | awk '{print $4}')
for m in "$T"/aar/*/AndroidManifest.xml; do
    name=$(basename "$(dirname "$m")")
    [ -f "$T/aars/main/$name.aar" ] || continue
    pkg=$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ ! -f "$out/${pkg//.//}/R.java" ] || continue
    mkdir -p "$out/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for c in $classes; do echo "    public static final class $c extends org.selnefen.app.full.R.$c {}"; done
        echo "}"
    } > "$out/${pkg//.//}/R.java"
done

# 5. Where Robolectric finds the resources.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.selnefen.app
PROPS
