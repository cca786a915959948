#!/bin/sh
# Starts the router: Jetty 9.4 with the built war at /ajaxswing, the JVM flags of jvm.options and
# ajaxswing.home set to this home folder. The port is 8080 unless PORT says otherwise.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
ROOT=$(dirname "$HOME_DIR")
cd "$HOME_DIR" || exit 1
exec java @bin/jvm.options -Dajaxswing.home="$HOME_DIR" -jar "$ROOT/target/jetty-runner.jar" \
	--port "${PORT:-8080}" --path /ajaxswing "$ROOT/target/ajaxswing.war"
