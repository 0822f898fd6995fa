#!/bin/bash
# Builds and starts the vCenter stand-in (vSphere API simulator, see main.go) on loopback HTTPS.
# Needs the Debian packages golang-go and golang-github-vmware-govmomi-dev (installs nothing).
# Settings (environment):
#   VCSIM_LISTEN    loopback host:port              (default 127.0.0.1:8989)
#   VCSIM_USER, VCSIM_PASSWORD  the only login taken (default administrator / secret)
#   VCSIM_BUILD     build number it reports          (default: the simulator's)
#   VCSIM_DIR       where key, certificate, trust store and binary go (default /tmp/kamino-vcenter)
# The trust store holds the JDK's CA certificates and this certificate; Java clients use it with:
#   -Djavax.net.ssl.trustStore=$VCSIM_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${VCSIM_DIR:-${TMPDIR:-/tmp}/kamino-vcenter}"
mkdir -p "$dir"
dir="$(cd "$dir" && pwd)"

# Self-signed certificate for localhost / 127.0.0.1, made once per directory, never committed.
if [ ! -f "$dir/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    # the JDK's own CA certificates stay in, so a JVM given this store still reaches other servers
    cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
    keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
        -destkeystore "$dir/truststore.tmp.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias vcenter-stand-in -file "$dir/cert.pem" \
        -keystore "$dir/truststore.tmp.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    mv "$dir/truststore.tmp.p12" "$dir/truststore.p12"
fi

# GOPATH mode over Debian's Go sources.
(cd "$here" && GO111MODULE=off GOPATH=/usr/share/gocode GOCACHE="$dir/gocache" \
    go build -o "$dir/vcsim.$$" . && mv "$dir/vcsim.$$" "$dir/vcsim")

exec "$dir/vcsim" -cert "$dir/cert.pem" -key "$dir/key.pem"
