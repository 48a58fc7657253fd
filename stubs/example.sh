#!/usr/bin/env bash
# Starts the stand-in CDISC Library server over the sample data and runs the example host against it.
# Usage: stubs/example.sh [member name | URI]; CDISC_API_KEY=wrong (or empty) tries another key (or none).
set -euo pipefail
cd "$(dirname "$0")/.."
LOG=$(mktemp)
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile=target/classpath.txt > "$LOG" 2>&1 || { cat "$LOG"; exit 1; }
CP="target/classes:$(cat target/classpath.txt)"
SERVER_KEY=sample-key
KEY=${CDISC_API_KEY-$SERVER_KEY}
OUT=$(mktemp)
java -cp "$CP" net.ralsania.cdisc.library.api.dev.CdiscLibraryStandInServer 0 stubs/cdisc-library "$SERVER_KEY" > "$OUT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null; rm -f "$OUT" "$LOG"' EXIT
until [ -s "$OUT" ]; do kill -0 $SERVER; sleep 0.1; done
java -Dcdisc.library.api.url="$(head -1 "$OUT")" ${KEY:+-Dcdisc.library.api.key="$KEY"} \
    -cp "$CP" net.ralsania.datatable.dev.ExampleHost "$@"
