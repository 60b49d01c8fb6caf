#!/usr/bin/env bash
# Makes the backend stand-in's self-signed certificate (keystore.p12) and a trust store holding it
# (truststore.p12) in the given folder, once.
set -euo pipefail
dir=${1:-target/backend}
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/keystore.p12" "$dir/backend.crt"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -dname "CN=api.tracking-service.example" \
  -ext "SAN=dns:api.tracking-service.example,dns:api.service.example,dns:www.tracking-service.example" \
  -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias backend -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/backend.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias backend -file "$dir/backend.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit >/dev/null 2>&1
