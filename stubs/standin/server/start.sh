#!/bin/sh
# Starts the stand-in config server alone (see README.md). Options go through: --testset FILE --port N
# --min-sdk X.Y.Z --sample-rate R. Needs a JDK and gson in the local Maven repository.
set -e
cd "$(dirname "$0")/../../.."
GSON="${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar}"
[ -f "$GSON" ] || mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.13.2
OUT="${TMPDIR:-/tmp}/stand-in-server-classes"
mkdir -p "$OUT"
javac -nowarn -d "$OUT" -cp "$GSON" stubs/standin/server/*.java
exec java -cp "$OUT:$GSON" standin.server.StandInServer "$@"
