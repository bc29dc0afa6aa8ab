#!/usr/bin/env bash
# What the build needs besides a JDK 17 and Maven, from Debian: aapt (v1), its framework-res.apk
# (android-framework-res, aapt's -I), python3 and opencv-data; and a test photo with a face.
set -euo pipefail
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
command -v python3 >/dev/null 2>&1 || need+=(python3)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
# the face cascades that stubs/mlkit-face-detection's detector reads
[ -f /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt2.xml ] || need+=(opencv-data)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi

# The tests' photo with a face: skimage's astronaut.png, out of Debian's python3-skimage package
# without installing it (or its dependencies).
photo="$(dirname "$0")/../.test-data/astronaut.png"
if [ ! -f "$photo" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && { apt-get download -qq python3-skimage 2>/dev/null || { apt-get update -qq && apt-get download -qq python3-skimage; }; } \
    && dpkg -x python3-skimage_*.deb x)
  mkdir -p "$(dirname "$photo")"
  cp "$tmp"/x/usr/lib/python3/dist-packages/skimage/data/astronaut.png "$photo"
  rm -rf "$tmp"
fi
