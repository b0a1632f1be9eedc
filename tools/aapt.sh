#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar-files, then makes R and the
# resource APK with aapt from src/main/res and every AAR's res/.
# Usage: tools/aapt.sh <basedir> <target dir> <android framework-res.apk>
set -e
base=$1; target=$2; android=$3
mkdir -p "$target/aar" "$target/generated-sources/r"
for f in "$target"/aar-files/*.aar; do
    unzip -qo "$f" -d "$target/aar/$(basename "$f" .aar)"
done
res=""; packages=""; assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
for d in "$target"/aar/*; do
    case "$d" in */androidx.test*) continue ;; esac
    # androidx's resources repeat the support library's under the same names
    case "$d" in */androidx.*) ;; *) [ -d "$d/res" ] && res="$res -S $d/res" ;; esac
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res $assets \
    -I "$android" --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
