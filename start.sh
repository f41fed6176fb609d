#!/usr/bin/env bash
# The start: builds the app and runs MainActivity under Robolectric, reading the web page's
# messages from standard input. Usage: ./start.sh [deep link URL] < lines
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    online.lorvetor.tapptest.host.AppHost "$@"
