#!/usr/bin/env bash
# Stand-in for the update server: compiles the browser stand-in, packs its jar as lib/browser.jar
# into stubs/server/release.zip beside the info file rbinfo.properties, and serves stubs/server
# on localhost with Python's http.server. Usage: bash stubs/serve.sh [port]   (default 8765)
set -e
cd "$(dirname "$0")"
rm -rf build server/release.zip
mkdir -p build/classes build/release/lib
javac -d build/classes browser/browser/BrowserStandIn.java
jar cf build/release/lib/browser.jar -C build/classes .
(cd build/release && jar cfM ../../server/release.zip lib/browser.jar)
exec python3 -m http.server "${1:-8765}" --bind localhost --directory server
