#!/usr/bin/env bash
# Builds the app, starts the stand-in server on 127.0.0.1:80/443 and runs the tests against it.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/server
python3 stubs/server/server.py --out target/server > target/server/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  grep -q '^ready' target/server/server.log && break
  kill -0 $server 2>/dev/null || { cat target/server/server.log; exit 1; }
  sleep 0.2
done
mvn -B -ntp test "$@"
