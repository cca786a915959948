#!/bin/sh
# Starts an agent JVM for the router's JVMFactory: $1 application, $2 RMI registry port, $3 id.
# The project classes and their libraries are on the boot path that jvm.options names.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
cd "$HOME_DIR" || exit 1
mkdir -p logs
java @bin/jvm.options -Dajaxswing.home="$HOME_DIR" com.syveza.ajaxswing.JVMProcess "$1" "$2" "$3" \
	> "logs/$1_$3.out" 2>&1 &
