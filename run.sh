#!/usr/bin/env bash
# Starts the applet: builds the jar (tests skipped), serves the project root on 127.0.0.1:8000 (the
# codebase that web/mmfireimage.jnlp names) and opens that page in IcedTea-Web's javaws. The server
# stops when javaws exits.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
python3 -m http.server 8000 --bind 127.0.0.1 &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xnofork http://127.0.0.1:8000/web/mmfireimage.jnlp
