#!/usr/bin/env bash
# Starts the app under Robolectric (standing in for the device) and reads commands from standard
# input. Extra arguments go to the JVM, e.g. -Dcallbreak.nearby.port=47651.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED "$@" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.garlevan.callbreak.Device
