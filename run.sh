#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with every request of the client sent
# through the JVM's proxy setting to the game server stand-in (stubs/GameServer.java) on this
# machine. The stand-in is started when nothing listens on its port yet, and left running so that
# accounts outlive a restart of the program; stop it with: pkill -f stubs/GameServer.java
set -e
cd "$(dirname "$0")"
PORT=${PORT:-18431}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    nohup java stubs/GameServer.java "$PORT" > target/gameserver.log 2>&1 &
    for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
fi
exec java -Dfile.encoding=ISO-8859-1 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --appclassloader system QDog.QDogMIDlet
