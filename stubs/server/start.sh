#!/bin/sh
# Stand-in for the app's outside hosts, started: makes a self-signed certificate for every host name
# the app calls, a trust store and a hosts file under target/stand-in/, starts HostsStandInServer on
# 127.0.0.1:443 in the background and prints the JVM flags that point the app at it.
# Stop it with: kill "$(cat target/stand-in/server.pid)"
set -e
cd "$(dirname "$0")/../.."
out="$PWD/target/stand-in"
password=stand-in
hosts="download.songs.example download.guitar-songs.example songs.vendor.example download.vendor.example updates.example download.example"
mkdir -p "$out"
if [ ! -f "$out/server.p12" ]; then
    san=$(for host in $hosts; do printf 'dns:%s,' "$host"; done)
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 365 -dname CN=stand-in.example \
        -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$out/server.p12" -storepass "$password" -keypass "$password"
    keytool -exportcert -rfc -alias stand-in -keystore "$out/server.p12" -storepass "$password" -file "$out/stand-in.pem"
    keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.pem" \
        -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$password"
fi
for host in $hosts; do echo "127.0.0.1 $host"; done > "$out/hosts"
if [ -f "$out/server.pid" ] && kill -0 "$(cat "$out/server.pid")" 2>/dev/null; then
    echo "stand-in server already running, pid $(cat "$out/server.pid")"
else
    nohup java stubs/server/HostsStandInServer.java stubs/server/data 443 "$out/server.p12" "$password" > "$out/server.log" 2>&1 &
    echo $! > "$out/server.pid"
    # Waits until it listens; a failed start (port 443 taken, not root) shows its log.
    until grep -q "stand-in server on" "$out/server.log"; do
        kill -0 "$(cat "$out/server.pid")" 2>/dev/null || { cat "$out/server.log"; exit 1; }
        sleep 1
    done
    echo "stand-in server pid $(cat "$out/server.pid"), log $out/server.log, certificate $out/stand-in.pem"
fi
echo "JVM flags:"
echo "-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/truststore.p12 -Djavax.net.ssl.trustStorePassword=$password"
