#!/usr/bin/env bash
# The start command: the stand-in tracker server, then MainActivity launched under Robolectric
# (src/test/java/.../AppStart.kt), which leaves a PNG of the first screen in target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
build/with-stub.sh mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
echo "first screen: $PWD/target/start.png"
