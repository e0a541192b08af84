#!/bin/sh
# Run by Maven in generate-sources (exec-maven-plugin), after dependency:copy-dependencies put the AARs in target/aar.
# Usage: sh android-res.sh <android-all jar>
# 1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes
# 2. rewrites aapt2-only syntax in library res for Debian's aapt (Android 10): <id>, <macro>, format on android: attrs
# 3. builds target/android-stub.apk: the android resources added in API 30-35 (lStar, system_* colors...)
#    with their real ids, read from android-all, for aapt to link against besides API 29's framework-res.apk
# 4. aapt: R.java for the app and for every library package with resources, resource apk with the assets
# 5. writes the test_config.properties that Robolectric reads in binary-resources mode
set -eu
export LC_ALL=C
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
ALL=$1; B=$(pwd); T=$B/target; FW=/usr/share/android-framework-res/framework-res.apk
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=""; P=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi; done
  [ -s "$d/R.txt" ] && P="$P:$(pkg "$d/AndroidManifest.xml")"
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  v=$d/res/values/values.xml
  sed -n 's#^ *<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' "$v" 2>/dev/null > "$d/macros.sed" || true
  find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" -e '/<macro /d' \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
  find "$d/res" -path '*/values*' -prune -o -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

st=$T/android-stub; rm -rf "$st"; mkdir -p "$st/res/values"
aapt dump resources "$FW" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$st/have.txt"
(cd "$st" && jar xf "$ALL" 'android/R$attr.class' 'android/R$color.class')
for t in attr color; do
  javap -constants -cp "$st" "android.R\$$t" | sed -n "s#.* int \([A-Za-z0-9_]*\) = \([0-9]*\);#$t/\1 \2#p"
done | sort | join -v1 - "$st/have.txt" | awk '
  BEGIN { print "<resources>" > "'"$st"'/res/values/public.xml"; print "<resources>" }
  { split($1, a, "/"); printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", a[1], a[2], $2 > "'"$st"'/res/values/public.xml"
    if (a[1] == "attr") printf "<attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n", a[2]
    else printf "<color name=\"%s\">#00000000</color>\n", a[2] }
  END { print "</resources>" > "'"$st"'/res/values/public.xml"; print "</resources>" }' > "$st/res/values/values.xml"
echo '<manifest package="android"/>' > "$st/AndroidManifest.xml"
aapt package -f -x -M "$st/AndroidManifest.xml" -S "$st/res" -F "$T/android-stub.apk"

# -S: app res first (it wins), then each library's; --extra-packages: one more R.java per library package
if ! aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S \
    -A "$B/src/main/assets" -I "$FW" -I "$T/android-stub.apk" --extra-packages "${P#:}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$T/aapt.log" >&2; exit 1
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg "$B/src/main/AndroidManifest.xml")
EOT
