#!/usr/bin/env bash
# Android resource step for a Maven build without the Android Gradle plugin.
# Args: <target dir> <app package> <framework-res.apk> <AAR files, path-separated>
# Env:  VERSION_NAME, VERSION_CODE and the other BuildConfig settings (see pom.xml)
# In:  the AAR files (from antrun dependencyfilesets types=aar), src/main/{AndroidManifest.xml,res,assets}; unpacks to target/aar/
# Out: target/generated-sources/android/**/{R,BuildConfig}.java, target/resources.ap_,
#      target/android-test-config/com/android/tools/test_config.properties (read by Robolectric)
set -euo pipefail
T=$1; PKG=$2; FW=$3; AARS=$4
B=$(cd "$(dirname "$0")/.." && pwd)
GEN=$T/generated-sources/android
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$T/assets" && mkdir -p "$GEN" "$T/assets" "$T/aar"
# unpack each AAR once into target/aar/<last group segment>.<file name>/
IFS=: read -ra files <<< "$AARS"
keep=" "
for f in "${files[@]}"; do
  d="$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$f")")")").$(basename "$f" .aar)"
  keep+="$d "
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    # aapt v1 (Android 10) + API 29 framework-res cannot read some aapt2-era library resources: patch copies
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$d/.unpacked"
  fi
done
for d in "$T"/aar/*/; do d=${d%/}; [[ "$keep" == *" $d "* ]] || rm -rf "$d"; done   # drop AARs no longer depended on
res=() pkgs=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class only for libraries that have resources (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
done
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$T/assets" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
mkdir -p "$GEN/${PKG//.//}"
str() { printf '  public static final String %s = "%s";\n' "$1" "${!1:-}"; }
{
  echo "package $PKG;"
  echo "public final class BuildConfig {"
  echo "  public static final boolean DEBUG = true;"
  echo "  public static final String APPLICATION_ID = \"$PKG\";"
  echo "  public static final String BUILD_TYPE = \"debug\";"
  echo "  public static final int VERSION_CODE = $VERSION_CODE;"
  for k in VERSION_NAME API_BASE_URL UPDATE_URL TENCENT_SECRET_ID TENCENT_SECRET_KEY TENCENT_COS_BUCKET TENCENT_COS_REGION \
    ASR_VENDOR ALIYUN_DASHSCOPE_KEY ALIYUN_DASHSCOPE_BASE_URL MT_VENDOR ALIYUN_MT_ACCESS_KEY_ID ALIYUN_MT_ACCESS_KEY_SECRET \
    HUNYUAN_API_KEY READING_API_BASE; do str "$k"; done
  echo "}"
} > "$GEN/${PKG//.//}/BuildConfig.java"
mkdir -p "$T/android-test-config/com/android/tools"
cat > "$T/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
