#!/usr/bin/env bash
# Starts the program against the stand-ins of stubs/StandIn.java (https://localhost:$STANDIN_PORT,
# default 8443), trusting their certificate. The settings are kept in ~/.ralvevio/config.properties,
# a copy of resources/config.properties made at the first start.
set -e
# Desktop.browse needs a D-Bus session (GIO asks gvfs for the http scheme); start one if none.
[ -n "${DBUS_SESSION_BUS_ADDRESS:-}" ] || exec dbus-run-session -- "$0" "$@"
# GTK's accessibility bridge can hang a browser launch when no accessibility bus answers.
export NO_AT_BRIDGE=1
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
conf="$HOME/.ralvevio/config.properties"
[ -f "$conf" ] || { mkdir -p "$(dirname "$conf")"; cp resources/config.properties "$conf"; }
url="https://localhost:${STANDIN_PORT:-8443}"
account="$url/ralvevio/secure"
exec java -Djdk.gtk.version=3 -Dconfig.file="$conf" \
  -Djavax.net.ssl.trustStore=stubs/standin.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -Drelay.url="$url/gateway/secure/AcceptRequest.php" \
  -Daccount.StartSession.url="$account/StartSession.php" \
  -Daccount.TerminateSession.url="$account/TerminateSession.php" \
  -Daccount.ResetToken.url="$account/ResetToken.php" \
  -cp "target/classes:$(cat target/classpath.txt)" com.ralvevio.console.OrdersFrame "$@"
