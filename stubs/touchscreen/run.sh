#!/usr/bin/env bash
# The touch screen's stand-in (see TouchScreen.kt): builds the app and stubs/server, starts the server,
# then the app under Robolectric with the session's server set to it, and takes the steps of the file;
# with Robolectric's native graphics, so that the picture of the last screen is the app's own drawing
# (their runtime here has a library for linux x86_64 alone: elsewhere the run takes no picture).
# Usage: stubs/touchscreen/run.sh [STEPS_FILE]   (default: stubs/touchscreen/tour.steps)
set -euo pipefail
cd "$(dirname "$0")/../.."
steps=$(realpath "${1:-stubs/touchscreen/tour.steps}")
picture=()
[ "$(uname -m)" = x86_64 ] && picture=(-Drobolectric.graphicsMode=NATIVE -Dtouch.picture="$PWD/app/target/touchscreen/last-screen.png")
mvn -B -q test -pl stubs/server,app -am -Dtest=TouchScreen -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtouch.steps="$steps" "${picture[@]}"
