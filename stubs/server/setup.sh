#!/bin/sh
# Makes the key material and hosts file for the stand-in server (StandInServer.java), for local runs
# and tests only. Usage: sh stubs/server/setup.sh DIR [IP]   (JDK keytool only; skips key files that exist)
#   DIR/server.p12  password "standin": alias "server" (TLS key, self-signed, SAN below) and
#                   alias "gpkey" (the Play purchase signing key pair)
#   DIR/server.pem  the server certificate (for curl --cacert)
#   DIR/trust.p12   password "standin": trusts the server certificate (javax.net.ssl.trustStore)
#   DIR/hosts       for -Djdk.net.hosts.file: every stand-in host name -> IP (default 127.0.0.1)
set -e
DIR=${1:?usage: setup.sh DIR [IP]}
IP=${2:-127.0.0.1}
HOSTS="sdk-api.example game-api.example graph.facebook.com center.gamesdk.example www.gamesdk.example api.gamepay.example platform.pay-host.example localhost"
PW=standin
mkdir -p "$DIR"

if [ ! -f "$DIR/server.p12" ]; then
  rm -f "$DIR/trust.p12" "$DIR/server.pem" "$DIR/server.p12.tmp"
  SAN=""
  for h in $HOSTS; do SAN="${SAN}dns:$h,"; done
  SAN="${SAN}ip:127.0.0.1"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
    -dname "CN=sdk-api.example, O=Stand-in" -ext "SAN=$SAN" \
    -keystore "$DIR/server.p12.tmp" -storetype PKCS12 -storepass $PW -keypass $PW
  keytool -genkeypair -alias gpkey -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
    -dname "CN=Play purchase signing, O=Stand-in" \
    -keystore "$DIR/server.p12.tmp" -storetype PKCS12 -storepass $PW -keypass $PW
  mv "$DIR/server.p12.tmp" "$DIR/server.p12"
fi

if [ ! -f "$DIR/server.pem" ]; then
  keytool -exportcert -rfc -alias server -keystore "$DIR/server.p12" -storetype PKCS12 \
    -storepass $PW -file "$DIR/server.pem"
fi

if [ ! -f "$DIR/trust.p12" ]; then
  rm -f "$DIR/trust.p12.tmp"
  keytool -importcert -noprompt -alias server -file "$DIR/server.pem" \
    -keystore "$DIR/trust.p12.tmp" -storetype PKCS12 -storepass $PW
  mv "$DIR/trust.p12.tmp" "$DIR/trust.p12"
fi

for h in $HOSTS; do echo "$IP $h"; done > "$DIR/hosts.tmp"
mv "$DIR/hosts.tmp" "$DIR/hosts"
chmod a+r "$DIR"/server.p12 "$DIR"/server.pem "$DIR"/trust.p12 "$DIR"/hosts
