#!/usr/bin/env bash
# Starts the operator's server stand-in (stubs/) and then MMClient in MicroEmulator 2.0.4.
# usage: ./run.sh [port=8765]   (builds first; uses Xvfb on :99 when there is no DISPLAY)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-8765}
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
ME=$(echo "$CP" | tr ':' '\n' | grep microemulator-)
JSR120=$(echo "$CP" | tr ':' '\n' | grep microemu-jsr-120)
KXML=$(echo "$CP" | tr ':' '\n' | grep kxml2)
JAD=$(mktemp --suffix=.jad)
sed "s/127\.0\.0\.1:8765/127.0.0.1:$PORT/" MMClient.jad > "$JAD"
java -cp target/mmclient-1.0-stubs.jar operator.OperatorServer "$PORT" stubs/content > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER ${XVFB:-} 2>/dev/null || true' EXIT
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 640x520x24 -nolisten tcp > target/xvfb.log 2>&1 & XVFB=$!
  export DISPLAY=:99
  sleep 1
fi
java -Duser.home="${MMCLIENT_HOME:-$PWD/target/home}" -Diapinfo.accessPoints=1:movistar \
  -cp "target/mmclient-1.0-stubs.jar:$ME:target/mmclient-1.0.jar:$KXML:$JSR120" \
  org.microemu.app.Main --appclassloader system com.syravik.micro.mmc.MMClientMIDlet --propertiesjad "$JAD"
