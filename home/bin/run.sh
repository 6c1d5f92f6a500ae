#!/bin/sh
# Starts the product (com.calvodex.server.ServerStarter) on this home. The class path is $CLASSPATH,
# else the home's lib/ and classes/; it stays exported, so the scripts the server runs get it too.
# The bundled JRE (jre/) is this machine's JDK, linked on the first start.
cd "$(dirname "$0")/.." || exit 1
[ -e jre ] || ln -s "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}" jre
export CLASSPATH="${CLASSPATH:-$PWD/lib/*:$PWD/classes}"
echo "Starting the product in $PWD"
exec jre/bin/java -Dserver.home="$PWD" com.calvodex.server.ServerStarter
