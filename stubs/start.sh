#!/usr/bin/env bash
# Builds the app and starts it in MicroEmulator's phone window, with the stand-ins of stubs/.
# Under xvfb-run where there is no display. Extra arguments go to MicroEmulator.
set -euo pipefail
cd "$(dirname "$0")/.."
BUILD="${BUILD_DIR:-target}"
HOST_PORT="${HOST_PORT:-8642}"
mvn -q -B compile dependency:build-classpath -DbuildDir="$(realpath -m "$BUILD")" -Dmdep.outputFile="$(realpath -m "$BUILD")/classpath.txt"
CP="$BUILD/classes:$(cat "$BUILD/classpath.txt")"
# Stand-in servers started here are stopped when the script ends: add each one's PID to STANDINS.
STANDINS=()
trap 'kill "${STANDINS[@]}" 2>/dev/null' EXIT
# The web hosts the app calls (standin.HostServer on 127.0.0.1:8642, the emulator's HTTP proxy).
java -Djava.awt.headless=true -cp "$BUILD/classes" standin.HostServer "$HOST_PORT" &
STANDINS+=($!)
# The GPS receiver on TCP 127.0.0.1:20175, streaming the NMEA track of stubs/data/track.csv.
java -cp "$BUILD/classes" standin.NmeaServer > "$BUILD/nmea-server.log" 2>&1 &
STANDINS+=($!)
# The APIs this stand-in phone has, where MicroEmulator does not say so itself; STANDIN_LOCATION
# picks its location API (jsr179, motorola or iden).
PROPS=(-Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1
       -Dmicroedition.io.file.FileConnection.version=1.0 -Dmicroedition.pim.version=1.0
       -Dmicroedition.location.version=1.0 -Dmicroedition.commports=COM1
       -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HOST_PORT"
       -Dstandin.location="${STANDIN_LOCATION:-jsr179}")
RUN=(java "${PROPS[@]}" -cp "$CP" standin.BtLauncher --appclassloader system
     --impl org.microemu.cldc.file.FileSystem "$@" com.daltalio.ui.DaltaLio)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a "${RUN[@]}"; else "${RUN[@]}"; fi
