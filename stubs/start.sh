#!/usr/bin/env bash
# Builds the app and starts it in MicroEmulator's phone window, with the stand-ins of stubs/.
# Under xvfb-run where there is no display. Extra arguments go to MicroEmulator.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
# The APIs this stand-in phone has, where MicroEmulator does not say so itself.
PROPS=(-Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1
       -Dmicroedition.io.file.FileConnection.version=1.0)
RUN=(java "${PROPS[@]}" -cp "$CP" org.microemu.app.Main --appclassloader system
     --impl org.microemu.cldc.file.FileSystem "$@" com.daltalio.ui.DaltaLio)
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a "${RUN[@]}"; else exec "${RUN[@]}"; fi
