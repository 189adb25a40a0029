#!/bin/sh
# Android build steps that Maven has no plugin for (run by exec-maven-plugin at generate-sources):
#  1. unpack every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aars/<name>/ (classes.jar, res/, R.txt, AndroidManifest.xml);
#  2. unzip each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor), so that javac and
#     surefire see them: Maven itself never puts an AAR on a class path;
#  3. run Debian's aapt over src/main/res + every AAR's res/ (as overlays) to produce
#     target/generated-sources/r (R.java for the app package AND for every AAR package
#     with resources, e.g. android.support.v7.recyclerview.R) and target/app.ap_
#     (binary resources + manifest + assets, loaded by Robolectric).
# Usage: android-prepare.sh <project.basedir> <project.build.directory> <path to the JDK's jar tool>
set -eu
BASE="$1"
OUT="$2"
JAR="${3:-jar}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AARS="$OUT/aars"
GEN="$OUT/generated-sources/r"

command -v aapt >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

unpack_aars() { # $1 = dir of .aar files, $2 = class output dir
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d="$AARS/$name"
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && "$JAR" xf "$aar")
      touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$JAR" xf "$j" && rm -rf META-INF); fi
    done
  done
}
unpack_aars "$OUT/aar-files/main" "$OUT/classes"
unpack_aars "$OUT/aar-files/test" "$OUT/test-classes"

rm -rf "$GEN"
mkdir -p "$GEN"

RES_ARGS="-S $BASE/src/main/res"
EXTRA=""
for aar in "$OUT"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  d="$AARS/$(basename "$aar" .aar)"
  # the library's resources, as overlays with lower priority than the app's
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
  fi
  # an R class for every library that declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$EXTRA:" in *":$pkg:"*) ;; *) EXTRA="${EXTRA:+$EXTRA:}$pkg" ;; esac
  fi
done

ASSET_ARGS=""
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS="-A $BASE/src/main/assets"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  $RES_ARGS $ASSET_ARGS \
  -I "$FRAMEWORK_RES" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" \
  -F "$OUT/app.ap_"
echo "android-prepare: R for the app + [$EXTRA]; resources -> $OUT/app.ap_"
