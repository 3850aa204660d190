#!/usr/bin/env bash
# Builds the WAR, starts PostgreSQL, the sign-in stand-in and Payara Micro on a throw-away
# data folder, runs the tests against them, and stops everything at the end, pass or fail.
set -euo pipefail
cd "$(dirname "$0")"
export ALSALOR_HOME="${ALSALOR_TEST_HOME:-$(pwd)/target/testhome}"
rm -rf "$ALSALOR_HOME"
mvn -B -q package -DskipTests
# users imported at start-up (InitData)
mkdir -p "$ALSALOR_HOME/config/import"
cp src/test/resources/import/users.json "$ALSALOR_HOME/config/import/"
trap './start.sh stop || true' EXIT
./start.sh --background
mvn -B surefire:test -Dalsalor.home="$ALSALOR_HOME" -Dalsalor.port="${ALSALOR_PORT:-8080}"
