#!/usr/bin/env bash
# Builds MobCon, starts BlueCove's emulated Bluetooth service and the PC stand-in (stubs/) on
# localhost, and opens MobCon in MicroEmulator's window; stops what it started when the window
# closes.
cd "$(dirname "$0")" || exit
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath || exit
CP=$(cat target/classpath)
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
java -cp "$CP" -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties com.intel.bluetooth.rmi.Server &
RMI=$!
trap 'kill $RMI' EXIT
until (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; do sleep 0.2; done
java -cp "$CP" $BT -Dbluecove.deviceAddress=0B1000000100 stubs/PcStandIn.java stubs/applications.txt &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null; wait $STANDIN; kill $RMI' EXIT
java -cp "$CP" $BT org.microemu.app.Main target/mobcon-1.0.jar
