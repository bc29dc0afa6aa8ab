#!/usr/bin/env bash
# What the build needs besides a JDK 17 and Maven, from Debian: aapt (v1), its framework-res.apk
# (android-framework-res, aapt's -I), python3 and opencv-data.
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
