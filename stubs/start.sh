#!/bin/sh
# Stand-in host start: builds the Paper API stand-in and the plug-in, then runs the in-memory server in run/
# (results stand-in, plugins/WDCZ/config.yml, 20 ticks a second, console lines from stdin; see shared/specs/console.md).
# Usage: stubs/start.sh [auto.role]   (JAVA_HOME: a JDK 21 or newer)
set -e
cd "$(dirname "$0")/.."
mvn() { command mvn -B -q -Dstyle.color=never "$@"; }
mvn -f stubs/pom.xml install
mvn package -DskipTests
mkdir -p run/plugins
cp target/wdcz-1.0.jar run/plugins/
mvn -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/run/classpath.txt"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "stubs/target/paper-standin-1.0.jar:$(cat run/classpath.txt)" standin.host.Main run "$@"
