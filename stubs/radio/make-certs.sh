#!/bin/sh
# Makes the stand-in radio's test key material with the JDK's keytool (run from any folder):
# a test CA (radio.pem), the radio's server key signed by it (server.p12, SAN IP:127.0.0.1 and
# DNS:localhost) and the app's client key signed by it (radio.p12, password in radio.password).
# radio.p12 + radio.pem (+ radio.password) are what the app's certificate folder takes.
set -e
cd "$(dirname "$0")/certs"
P=tarc-test
T=$(mktemp -d)
rm -f radio.pem radio.p12 server.p12 radio.password
K="keytool -storetype PKCS12 -storepass $P -keypass $P"
$K -genkeypair -keystore $T/ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 7300 \
   -dname "CN=Stand-in Radio Test CA" -ext bc:c
$K -exportcert -rfc -keystore $T/ca.p12 -alias ca -file radio.pem
for n in server client; do
  if [ $n = server ]; then f=server.p12; d="CN=localhost"; x="-ext san=ip:127.0.0.1,dns:localhost -ext eku=serverAuth"
  else f=radio.p12; d="CN=TARC test client"; x="-ext eku=clientAuth"; fi
  $K -genkeypair -keystore $f -alias $n -keyalg RSA -keysize 2048 -validity 7300 -dname "$d"
  $K -certreq -keystore $f -alias $n -file $T/$n.csr
  $K -gencert -keystore $T/ca.p12 -alias ca -infile $T/$n.csr -outfile $T/$n.crt -rfc -validity 7300 $x
  $K -importcert -noprompt -keystore $f -alias ca -file radio.pem
  $K -importcert -keystore $f -alias $n -file $T/$n.crt
  $K -delete -keystore $f -alias ca
done
printf '%s\n' $P > radio.password
rm -rf $T
