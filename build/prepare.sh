#!/usr/bin/env bash
# Build glue run by Maven (generate-sources): picks the sources that are in the build, unpacks the AARs onto the
# class path, and makes R classes and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java less the exclusion list.
rm -rf $T/included-sources && mkdir -p $T/included-sources
{ grep -v '^\s*\(#\|$\)' build/excluded-sources.txt || true; } | sed 's/\s*$//' | sort -u > $T/excluded.sorted
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > $T/all.sorted
comm -23 $T/all.sorted $T/excluded.sorted > $T/included.sorted
tar -C src/main/java -cf - -T $T/included.sorted | tar -C $T/included-sources -xf -

# 2. AARs: classes onto target/classes, resources fixed for aapt.
if [ ! -f $T/aar/.done ] || [ -n "$(find $T/aar-files -newer $T/aar/.done -name '*.aar')" ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes
  for f in $T/aar-files/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/$n
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>&1 | grep -v caution || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>&1 | grep -v caution || true; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*></id>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d'
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$d/package.txt"
  done
  touch $T/aar/.done
fi

# 3. R classes and the resource APKs (the app's, and one for tests with ui-test-manifest's activity).
RES_ARGS=(-S src/main/res)
PKGS=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  p=$(cat "$d/package.txt"); [ -n "$p" ] && [ "$p" != de.brasatra.hdsky ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" -I $FRAMEWORK -F $T/resources.ap_ 2>&1 | grep -v -i warn || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }
mkdir -p $T/test-manifest
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f -M $T/test-manifest/AndroidManifest.xml "${RES_ARGS[@]}" --auto-add-overlay \
  -I $FRAMEWORK -F $T/test-resources.ap_ 2>&1 | grep -v -i warn || true
# androidx.core reads ColorStateListItem_android_lStar, whose attr framework-res lacks: same index as the app attr.
CORE_R=$T/generated-sources/r/androidx/core/R.java
if [ -f $CORE_R ] && ! grep -q ColorStateListItem_android_lStar $CORE_R; then
  sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' $CORE_R
fi

# 4. Robolectric's resource configuration on the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/test-resources.ap_
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_merged_assets=
android_custom_package=de.brasatra.hdsky
PROPS
