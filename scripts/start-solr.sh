#!/usr/bin/env bash
# Starts Solr 4.10.4 (the served war on Jetty) with the cores private, public and annotation whose configs
# ship in src/main/resources/solr, at http://127.0.0.1:8983/las/solr4/, in the background.
# Its data lives under target/solr-home (a copy of the configs), its log in target/solr.log.
set -euo pipefail
cd "$(dirname "$0")/.."

SOLR=target/solr-run
if [ ! -f "$SOLR/solr-4.10.4.war" ]; then
  mkdir -p "$SOLR"
  for artifact in org.apache.solr:solr:4.10.4:war org.eclipse.jetty:jetty-runner:9.4.57.v20241219 \
      org.slf4j:slf4j-api:1.7.36 org.slf4j:jcl-over-slf4j:1.7.36 org.slf4j:jul-to-slf4j:1.7.36 \
      org.slf4j:slf4j-simple:1.7.36 log4j:log4j:1.2.17; do
    mvn -q -B dependency:copy -Dartifact="$artifact" -DoutputDirectory="$SOLR"
  done
fi
mkdir -p target/solr-home
cp -rn src/main/resources/solr/. target/solr-home/   # new cores join, data stays
if ! curl -sf 'http://127.0.0.1:8983/las/solr4/admin/cores?action=STATUS' >/dev/null 2>&1; then
  (cd "$SOLR" && nohup java -Dsolr.solr.home="$PWD/../solr-home" -jar jetty-runner-9.4.57.v20241219.jar \
    --host 127.0.0.1 --port 8983 \
    --jar slf4j-api-1.7.36.jar --jar jcl-over-slf4j-1.7.36.jar --jar jul-to-slf4j-1.7.36.jar \
    --jar slf4j-simple-1.7.36.jar --jar log4j-1.2.17.jar \
    --path /las/solr4 solr-4.10.4.war > ../solr.log 2>&1 &)
  for i in $(seq 1 90); do
    curl -sf 'http://127.0.0.1:8983/las/solr4/admin/cores?action=STATUS' >/dev/null 2>&1 && break
    sleep 1
  done
fi
curl -sf 'http://127.0.0.1:8983/las/solr4/admin/cores?action=STATUS&wt=json' | grep -q annotation
