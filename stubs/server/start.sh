#!/usr/bin/env bash
# Starts the local backend (this folder) on PORT (default 8080) and HOST (default 127.0.0.1),
# compiling it first when needed. The app reaches it at http://HOST:PORT/api/.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/classpath.txt ] && [ -d target/classes ] || (cd ../.. && mvn -B -q -pl stubs/server compile)
exec java -cp "target/classes:$(cat target/classpath.txt)" com.valsarel.server.MainKt "${1:-8080}" "${2:-127.0.0.1}"
