#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into target/aar, puts their classes into
# target/classes, and runs Debian's aapt over the app's and the libraries' resources: R.java for
# the app and for every library package, and target/resources.ap_ for Robolectric.
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-x
mkdir -p "$target/classes" "$target/generated-sources/r"

if [ ! -f "$out/.done" ]; then
  rm -rf "$out"
  mkdir -p "$out"
  for aar in "$target"/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$target/classes" 2> /dev/null
    done
    [ -d "$dir/res" ] || continue
    # What this aapt can't read in newer libraries' resources
    rm -rf "$dir"/res/*-v3[0-5]
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="lStarAndroid"/>#' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  done
  touch "$out/.done"
fi

args=(-S "$top/src/main/res")
packages=()
for dir in "$out"/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$top/src/main/assets" ] && args+=(-A "$top/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$top/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# android:lStar (API 31) is unknown to this aapt: androidx.core reads it under its own name
sed -i -E 's#(public static final int ColorStateListItem_)lStarAndroid( = [0-9]+;)#&\n\1android_lStar\2#' \
  "$target/generated-sources/r/androidx/core/R.java"
