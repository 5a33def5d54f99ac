#!/usr/bin/env bash
# Starts the tier sites stand-in, then the game stand-in with the mod, reading typed lines from the terminal.
# Usage: stubs/run.sh [world.json]   (default stubs/data/world.json; sites port TELDETOR_SITES_PORT, default 8765)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WORLD=$(realpath "${1:-$ROOT/stubs/data/world.json}")
PORT=${TELDETOR_SITES_PORT:-8765}
[ -f "$WORLD" ] || { echo "No world file: $WORLD" >&2; exit 1; }
cd "$ROOT"

# Maven's own output goes to stderr: standard output is the game's alone.
[ -f stubs/target/teldetor-stubs-1.0.0.jar ] || mvn -q -f stubs/pom.xml install >&2
[ -f target/teldetor-1.0.0.jar ] || mvn -q package -DskipTests >&2

# Class path: the stubs jar, the mod jar and the dependencies of both.
classpath() {
    mvn -q -o -f "$1" dependency:build-classpath -Dmdep.outputFile="$2" >&2 \
        || mvn -q -f "$1" dependency:build-classpath -Dmdep.outputFile="$2" >&2
    cat "$2"
}
CP="$ROOT/stubs/target/teldetor-stubs-1.0.0.jar:$ROOT/target/teldetor-1.0.0.jar"
CP="$CP:$(classpath stubs/pom.xml "$ROOT/stubs/target/classpath.txt"):$(classpath pom.xml "$ROOT/target/classpath.txt")"

java -cp "$CP" dev.teldetor.stubs.sites.SitesServer "$PORT" "$ROOT/stubs/data/sites.json" </dev/null >&2 &
SITES=$!
trap 'kill "$SITES" 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do
    kill -0 "$SITES" 2>/dev/null || { echo "The tier sites server did not start" >&2; exit 1; }
    sleep 0.2
done

SITE_URL="http://127.0.0.1:$PORT"
mkdir -p run
cd run
java -Dteldetor.mctiers.url="$SITE_URL/mctiers" -Dteldetor.pvptiers.url="$SITE_URL/pvptiers" \
    -Dteldetor.subtiers.url="$SITE_URL/subtiers" -cp "$CP" net.minecraft.client.main.Main "$WORLD"
