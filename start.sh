#!/usr/bin/env bash
# The start: launches MainActivity under Robolectric against the stand-in server, prints what the
# first screen shows and where its picture is.
set -euo pipefail
cd "$(dirname "$0")"
./test.sh -q -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
cat target/start/screen.txt
echo "Picture of the screen: $(pwd)/target/start/screen.png"
