#!/usr/bin/env bash
# Builds the app and starts it in MicroEmulator's phone window, with the stand-ins of stubs/.
# Under xvfb-run where there is no display. Extra arguments go to MicroEmulator.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
# Stand-in servers started here are stopped when the script ends: add each one's PID to STANDINS.
STANDINS=()
trap 'kill "${STANDINS[@]}" 2>/dev/null' EXIT
# The web hosts the app calls (standin.HostServer on 127.0.0.1:8642, the emulator's HTTP proxy).
java -Djava.awt.headless=true -cp target/classes standin.HostServer 8642 &
STANDINS+=($!)
# The APIs this stand-in phone has, where MicroEmulator does not say so itself.
PROPS=(-Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1
       -Dmicroedition.io.file.FileConnection.version=1.0 -Dmicroedition.pim.version=1.0
       -Dmicroedition.location.version=1.0 -Dmicroedition.commports=COM1
       -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8642)
RUN=(java "${PROPS[@]}" -cp "$CP" standin.BtLauncher --appclassloader system
     --impl org.microemu.cldc.file.FileSystem "$@" com.daltalio.ui.DaltaLio)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a "${RUN[@]}"; else "${RUN[@]}"; fi
