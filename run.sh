#!/bin/sh
# Builds, then starts the game in MicroEmulator's window (or without one: --headless).
set -e
cd "$(dirname "$0")"
mvn -q -B compile
MAIN=org.microemu.app.Main OPT=
if [ "$1" = --headless ]; then MAIN=org.microemu.app.Headless OPT=-Djava.awt.headless=true; fi
exec java $OPT --patch-module java.base=target/classes -XX:CompileCommand=quiet -XX:CompileCommand=exclude,MainCanvas::run -cp "$(cat target/cp.txt):target/classes" $MAIN --device device/device.xml \
  --rms file --appclassloader system --quit GloftGRAW2 --propertiesjad game.jad
