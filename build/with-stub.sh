#!/usr/bin/env bash
# Builds the stand-in tracker server (stubs/), starts it on 127.0.0.1:$STUB_PORT, runs the given
# command with -Dstub.url pointing at it, then stops the server. Used by the test and start commands.
set -euo pipefail
cd "$(dirname "$0")/.."
export STUB_PORT="${STUB_PORT:-18765}"
mvn -q -f stubs/pom.xml package
mkdir -p target
java -jar stubs/target/tracker-stub.jar > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$STUB_PORT") 2>/dev/null && break
  sleep 0.2
done
"$@" -Dstub.url="http://127.0.0.1:$STUB_PORT/"
