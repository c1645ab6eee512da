#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (exec-maven-plugin, phase generate-sources).
#  1. unzip the AARs that maven-dependency-plugin copied to $AAR_DIR/main and $AAR_DIR/test;
#     their classes.jar + libs/*.jar go to target/classes (main) or target/test-classes (test-only)
#  2. aapt: src/main/res + every main AAR's res -> R.java (app package + each AAR package,
#     same ids) in $R_DIR, and the binary resource table target/resources.ap_
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric
# Env (set by the pom): BASEDIR BUILD_DIR AAR_DIR R_DIR FRAMEWORK_RES
set -euo pipefail
shopt -s nullglob
: "${BASEDIR:=$PWD}"
: "${BUILD_DIR:=$BASEDIR/target}"
: "${AAR_DIR:=$BUILD_DIR/aar}"
: "${R_DIR:=$BUILD_DIR/generated-sources/r}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
APK=$BUILD_DIR/resources.ap_

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt not found (apt-get install aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"

unjar() { # archive dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1. AARs
for aar in "$AAR_DIR"/main/*.aar "$AAR_DIR"/test/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; unjar "$aar" "$d"; fi
done
for scope in main test; do
  [ $scope = main ] && dest=$BUILD_DIR/classes || dest=$BUILD_DIR/test-classes
  for d in "$AAR_DIR/$scope"/*/; do
    for j in "${d}classes.jar" "${d}"libs/*.jar; do
      if [ -f "$j" ]; then unjar "$j" "$dest"; fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

# 2. aapt
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$MANIFEST")
res_args=(-S "$RES")   # leftmost -S wins on duplicates
extra=()
for d in "$AAR_DIR"/main/*/; do
  if [ -d "${d}res" ]; then res_args+=(-S "${d}res"); fi
  # as AGP: every library with a non-empty R.txt gets an R class of its own package
  if [ -s "${d}R.txt" ]; then
    p=$(pkg_of "${d}AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then extra+=("$p"); fi
  fi
done
asset_args=(); if [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi
extra_args=(); if [ ${#extra[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi

rm -rf "$R_DIR"; mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" -J "$R_DIR" ${extra_args[@]+"${extra_args[@]}"} -F "$APK"
# the project keeps its own Manifest.java (permission names)
rm -f "$R_DIR/${APP_PKG//.//}/Manifest.java"

# 3. Robolectric build-system config (binary resources). 4.18.1 reads only these three keys:
#    apk = resources + assets + binary manifest (providers), text manifest = static receivers.
CFG=$BUILD_DIR/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$CFG")"
{
  echo "android_resource_apk=$APK"
  echo "android_merged_manifest=$MANIFEST"
  echo "android_custom_package=$APP_PKG"
} > "$CFG"
echo "android-res.sh: R for $APP_PKG + ${#extra[@]} AAR packages; $APK; $CFG"
