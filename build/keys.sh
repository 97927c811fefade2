# Makes the backend stand-in's TLS key (target/backend.p12) for every host name in stubs/hosts, once.
set -e
K=target/backend.p12
[ -f $K ] && exit 0
mkdir -p target
SAN=$(grep -v '^#' stubs/hosts | tr ' ' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
  -ext SAN=$SAN -keystore $K -storetype PKCS12 -storepass changeit -keypass changeit
