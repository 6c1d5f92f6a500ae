#!/bin/sh
# Starts the upgrade service with the arguments UpgradeManagerUtil.startUpgrade passes, adding the
# class path the Update Manager runs with (-UpdClassPath): the product's, as run.sh sets it.
cd "$(dirname "$0")/.." || exit 1
export CLASSPATH="${CLASSPATH:-$PWD/lib/*:$PWD/classes}"
exec jre/bin/java com.calvodex.itom.upgrade.standalone.UpgradeManagerService "$@" -UpdClassPath "$CLASSPATH"
