#!/usr/bin/env bash
# Usage: android-res.sh <project.build.directory> <project.basedir> <extra R packages, colon-separated>
# 0. links src/main/java and stubs/java into target/src, the sources kotlinc and javac compile
# 1. copies the classes of every unpacked AAR (target/aar/*/classes.jar, libs/*.jar) into target/classes
# 2. runs Debian's aapt over src/main/res + every AAR's res: R.java for the app package, every AAR
#    package and the extra packages, plus a binary resource table (resources.ap_) for Robolectric
# 3. writes com/android/tools/test_config.properties so Robolectric uses that table
set -euo pipefail
T=$1; B=$2; EXTRA=${3:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$T/src"; mkdir -p "$T/src"
cp -rs "$B/src/main/java/." "$T/src/"
[ -d "$B/stubs/java" ] && cp -rs "$B/stubs/java/." "$T/src/"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/android" "$T/test-classes/com/android/tools"
# unzip with unzip(1) when present, else with the JDK's jar tool
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf "$T/aar"
for f in "$T"/aar-files/*.aar; do [ -f "$f" ] && x "$f" "$T/aar/$(basename "$f" .aar)"; done
RES_ARGS=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aar/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 (Debian, framework API 29) cannot link android:lStar (API 31); drop it here, alias the index below
    { grep -rl 'name="android:lStar"' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    # aapt 1 wants <item type="id" name=".."/> where newer AARs write <id name=".."/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
# test-only AARs (e.g. androidx.test:monitor for Robolectric): classes only, into target/test-classes
for f in "$T"/aar-files-test/*.aar; do
  [ -f "$f" ] && [ ! -f "$T/aar-files/$(basename "$f")" ] && { x "$f" "$T/aar-test/$(basename "$f" .aar)"; x "$T/aar-test/$(basename "$f" .aar)/classes.jar" "$T/test-classes"; }
done
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions" "$T/test-classes/module-info.class" "$T/test-classes/META-INF/versions"
IFS=: read -r -a EX <<<"$EXTRA"; PKGS+=("${EX[@]}")
# extra source-form res dirs (e.g. an npm package's android/src/main/res), colon-separated, lowest priority
IFS=: read -r -a XR <<<"${EXTRA_RES_DIRS:-}"; for r in "${XR[@]}"; do [ -d "$r" ] && RES_ARGS+=(-S "$r"); done
EXTRA_PKGS=$(printf '%s\n' "${PKGS[@]}" | sed '/^$/d' | sort -u | paste -sd: -)
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA_PKGS" -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
# alias the dropped android:lStar index so androidx.core's ColorStateListInflaterCompat still links
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 -r sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
P
echo "aapt: R for $(echo "$EXTRA_PKGS" | tr ':' '\n' | wc -l) extra packages, table $T/android/resources.ap_"
