#!/usr/bin/env bash
# The touch screen's stand-in (see TouchScreen.kt): builds the app and stubs/server, starts the server,
# then the app under Robolectric with the session's server set to it, and takes the steps of the file;
# with Robolectric's native graphics, so that the picture of the last screen is the app's own drawing.
# Usage: stubs/touchscreen/run.sh [STEPS_FILE]   (default: stubs/touchscreen/tour.steps)
set -euo pipefail
cd "$(dirname "$0")/../.."
steps=$(realpath "${1:-stubs/touchscreen/tour.steps}")
mvn -B -q test -pl stubs/server,app -am -Dtest=TouchScreen -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.graphicsMode=NATIVE -Dtouch.steps="$steps" -Dtouch.picture="$PWD/app/target/touchscreen/last-screen.png"
