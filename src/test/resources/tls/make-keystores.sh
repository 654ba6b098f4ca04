#!/bin/sh
# Makes the FTPS test keystores (run once, in this folder; the results are committed):
# trust.p12 holds the test CA that the run trusts (javax.net.ssl.trustStore); localhost.p12 and
# wrong-name.p12 hold server keys whose certificates that CA signed; self-signed.p12 is signed by no one.
set -e
P=ezftp-test
K="keytool -storetype PKCS12 -storepass $P -keypass $P -keyalg EC -groupname secp256r1 -validity 36500"
rm -f ca.p12 trust.p12 localhost.p12 wrong-name.p12 self-signed.p12 ca.pem
$K -genkeypair -keystore ca.p12 -alias ca -dname "CN=EzFTP Test CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign
keytool -exportcert -rfc -keystore ca.p12 -storepass $P -alias ca -file ca.pem
keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass $P -alias ca -file ca.pem
for pair in localhost:localhost wrong-name:wrong.example; do
    file=${pair%%:*}; name=${pair#*:}
    $K -genkeypair -keystore $file.p12 -alias server -dname "CN=$name"
    keytool -certreq -keystore $file.p12 -storepass $P -alias server |
        $K -gencert -keystore ca.p12 -alias ca -ext san=dns:$name -ext eku=serverAuth -rfc > $file.pem
    keytool -importcert -noprompt -keystore $file.p12 -storepass $P -alias ca -file ca.pem
    keytool -importcert -noprompt -keystore $file.p12 -storepass $P -alias server -file $file.pem
    keytool -delete -keystore $file.p12 -storepass $P -alias ca
    rm $file.pem
done
$K -genkeypair -keystore self-signed.p12 -alias server -dname "CN=localhost" -ext san=dns:localhost
rm ca.p12 ca.pem
