#!/bin/bash
# Development helper: compile stubs/java alone (test class path) into a scratch dir; "run" starts it.
cd "$(dirname "$0")/.."
S=/tmp/stubs-build; rm -rf $S; mkdir -p $S
javac -nowarn -encoding UTF-8 --release 17 -d $S -cp "$(cat target/cp.txt)" $(find stubs/java -name '*.java') || exit 1
[ "$1" = run ] && exec java -cp "$S:$(cat target/cp.txt)" stubs.StubServer "${@:2}"
echo "stubs compiled"
