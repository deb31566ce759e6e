#!/usr/bin/env bash
# Builds the code base and starts the three web apps on one Jetty 9.4 at http://127.0.0.1:8080:
# the viewer at /luna, the editor at /editor, LAS at /las; Solr first (scripts/start-solr.sh).
# Run scripts/start-servers.sh once before (database and stand-ins). Stops with Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."

bash scripts/start-solr.sh
mvn -q -B package -DskipTests
rm -rf target/lib
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
RUNNER=target/solr-run/jetty-runner-9.4.57.v20241219.jar
mkdir -p /tmp/luna

CONTEXTS=(--path /luna 002_selmevia/src/main/webapp)
[ -f 002_selmevia/src/main/webapp-editor/WEB-INF/web.xml ] && CONTEXTS+=(--path /editor 002_selmevia/src/main/webapp-editor)
[ -f 024_talrabex/src/main/webapp/WEB-INF/web.xml ] && CONTEXTS+=(--path /las 024_talrabex/src/main/webapp)

exec java -DstaticResourcePath="$PWD/target/classes/" -Dinsight.server.store="${INSIGHT_SERVER_STORE:-/tmp/luna/insight-store}" \
  -cp "target/classes:target/lib/*:$RUNNER" org.eclipse.jetty.runner.Runner \
  --host 127.0.0.1 --port 8080 "${CONTEXTS[@]}"
