#!/usr/bin/env bash
# Runs the command it is given while the relying-party stand-in (server.js) is up: installs its npm
# packages, makes a fresh self-signed certificate for its host names and the trust store that the
# JVM is pointed at (tls/, see pom.xml), logs to target/rp-server.log, and stops it afterwards.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
tls=$here/tls
log=$here/../../target/rp-server.log
[ -d "$here/node_modules" ] || npm ci --prefix "$here" --no-audit --no-fund --loglevel=error
rm -rf "$tls" && mkdir -p "$tls" "$(dirname "$log")"
keytool -genkeypair -keyalg EC -groupname secp256r1 -alias rp -dname CN=rp.service.example -validity 2 \
    -ext SAN=dns:rp.service.example,dns:server.example,dns:localhost \
    -storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit 2>/dev/null
keytool -exportcert -alias rp -keystore "$tls/server.p12" -storepass changeit -rfc -file "$tls/server.pem" 2>/dev/null
keytool -importcert -noprompt -alias rp -file "$tls/server.pem" \
    -storetype PKCS12 -keystore "$tls/truststore.p12" -storepass changeit 2>/dev/null
node "$here/server.js" "$here/requests.json" "$tls/server.p12" changeit > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q listening "$log" && break; kill -0 $server; sleep 0.2; done
"$@"
