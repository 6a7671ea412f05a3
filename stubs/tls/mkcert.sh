#!/bin/bash
# Makes the backend stand-in's TLS material (run by the build in generate-test-resources):
# server.p12 is a self-signed key and certificate for 127.0.0.1 / localhost; truststore.p12 is
# the JDK's cacerts plus that certificate, so the app trusts the stand-in and Robolectric can
# still fetch its Android jar. Usage: mkcert.sh OUTDIR JAVA_HOME
set -e
d="$1"; jh="$2"; mkdir -p "$d"
[ -f "$d/truststore.p12" ] && exit 0
rm -f "$d/server.p12" "$d/server.crt" "$d/truststore.tmp.p12"
log="$d/keytool.log"
{
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" -ext SAN=ip:127.0.0.1,dns:localhost \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias localhost -keystore "$d/server.p12" -storetype PKCS12 \
  -storepass changeit -file "$d/server.crt"
keytool -importkeystore -noprompt -srckeystore "$jh/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore "$d/truststore.tmp.p12" -deststoretype PKCS12 -deststorepass changeit
keytool -importcert -noprompt -alias rbox-backend -file "$d/server.crt" \
  -keystore "$d/truststore.tmp.p12" -storetype PKCS12 -storepass changeit
} > "$log" 2>&1 || { cat "$log"; exit 1; }
mv "$d/truststore.tmp.p12" "$d/truststore.p12"
