#!/bin/bash
# Starts every stand-in of stubs/ on loopback, in the background (README, "Stand-ins"):
#   the vCenter (vcenter/start.sh, https://127.0.0.1:8989/sdk), the storage controllers
#   (ControllerStandIn, ports 80/443 of 127.0.0.2 and 127.0.0.3), the VP (VpStandIn,
#   127.0.0.1:9083), and builds the View library (view/build.sh).
# One trust store then holds the vCenter's and the controllers' certificates: JVMs that talk to
# them run with -Djavax.net.ssl.trustStore=$STANDIN_DIR/vcenter/truststore.p12 (password changeit).
# Needs stubs built (mvn -pl stubs install) and the Debian packages of vcenter/start.sh.
# usage: stubs/standins.sh [start|stop]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${STANDIN_DIR:-/tmp/kamino-standins}"
mkdir -p "$dir"
if [ "${1:-start}" = stop ]; then
    for p in "$dir"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; rm -f "$p"; done
    exit 0
fi
wait_port() {
    for _ in $(seq 1 180); do (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0; sleep 1; done
    echo "$1:$2 not up" >&2; return 1
}
cp="$here/target/classes:$HOME/.m2/repository/log4j/log4j/1.2.17/log4j-1.2.17.jar"

"$here/view/build.sh" "$dir/view" >/dev/null

export VCSIM_DIR="$dir/vcenter"
export VCSIM_NFS_DIR="$dir/nfs"
"$here/vcenter/start.sh" > "$dir/vcenter.log" 2>&1 & echo $! > "$dir/vcenter.pid"
wait_port 127.0.0.1 8989

java -Dzapi.tls.dir="$dir/zapi" -Dzapi.nfs.dir="$VCSIM_NFS_DIR" -cp "$cp" com.soltevo.stubs.zapi.ControllerStandIn \
    "${ZAPI_SETTINGS:-$here/src/main/resources/zapi/controllers.properties}" > "$dir/zapi.log" 2>&1 &
echo $! > "$dir/zapi.pid"
wait_port 127.0.0.2 443

java -cp "$cp" com.soltevo.stubs.vp.VpStandIn "${VP_SETTINGS:-$here/src/main/resources/vp/vp-standin.properties}" \
    > "$dir/vp.log" 2>&1 & echo $! > "$dir/vp.pid"
wait_port 127.0.0.1 9083

keytool -delete -alias controller-stand-in -keystore "$VCSIM_DIR/truststore.p12" -storepass changeit >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias controller-stand-in -file "$dir/zapi/standin-cert.pem" \
    -keystore "$VCSIM_DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "stand-ins up; trust store: $VCSIM_DIR/truststore.p12"
