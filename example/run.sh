#!/usr/bin/env bash
# Starts the Highway stand-in (stubs/server/HighwayServer.java, data under stubs/server) on
# localhost:8765, runs the example game (example/java/.../ExampleGame.java) against it, then
# stops the stand-in. Both print to this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/HighwayServer.java 8765 stubs/server example-game-key &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
