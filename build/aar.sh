#!/usr/bin/env bash
# Unpacks every resolved AAR into target/aar/<groupId>_<artifactId>/, puts their classes.jar on the
# class path (androidx.test ones into test-classes), then runs Debian's aapt for R and resources.ap_.
set -euo pipefail
repo=$1 target=$2 framework=$3
shift 3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for f in "$@"; do
  rel=${f#"$repo"/}
  version_dir=$(dirname "$rel"); artifact_dir=$(dirname "$version_dir")
  artifact=$(basename "$artifact_dir"); group=$(dirname "$artifact_dir" | tr / .)
  out="$target/aar/${group}_${artifact}"
  if [ ! -d "$out" ]; then
    unzip -q -o "$f" -d "$out"
    classes="$target/classes"
    case "$group" in androidx.test*) classes="$target/test-classes" ;; esac
    if [ -f "$out/classes.jar" ]; then unzip -q -o "$out/classes.jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]; fi
  fi
done
aar="$target/aar/com.android.support"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" -S "${aar}_appcompat-v7/res" -S "${aar}_recyclerview-v7/res" \
  -S "${aar}_coordinatorlayout/res" -S "${aar}_support-media-compat/res" -S "${aar}_support-compat/res" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"
