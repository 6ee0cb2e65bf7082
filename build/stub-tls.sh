#!/bin/bash
# Makes the forum site replacement's TLS key pair (its certificate names every host in stubs/hosts)
# and a trust store holding that certificate for the JVM that runs the app.
set -e
D="$1/stub-tls"
[ -f "$D/trust.p12" ] && exit 0
mkdir -p "$D"
SAN=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^[0-9.]*$' | grep -v '^$' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias forum -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.forum-site.example" \
  -ext "SAN=$SAN,ip:127.0.0.1" -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias forum -keystore "$D/server.p12" -storepass changeit -file "$D/server.cer"
keytool -importcert -noprompt -alias forum -file "$D/server.cer" -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit
