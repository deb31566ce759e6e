#!/usr/bin/env bash
# Builds the code base and starts the three web apps on one Jetty 9.4 at http://127.0.0.1:8080 and
# https://127.0.0.1:8443 (connectors in scripts/jetty.xml): the viewer at /luna, the editor at /editor, LAS at /las;
# Solr first (scripts/start-solr.sh).
# Each web app is laid out as a war would be (target/webapps/<name>: its webapp folder, WEB-INF/classes,
# WEB-INF/lib), so each has its own class loader and its JSPs find their tag libraries.
# Run scripts/start-servers.sh once before (database and stand-ins). Stops with Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."

bash scripts/start-solr.sh
mvn -q -B package -DskipTests
rm -rf target/lib target/webapps
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
mkdir -p /tmp/luna

CONTEXTS=()
for app in luna:src/main/webapp editor:src/main/webapp-editor las:src/main/webapp-las; do
  name=${app%%:*}
  src=${app#*:}
  [ -f "$src/WEB-INF/web.xml" ] || continue
  dest=target/webapps/$name
  mkdir -p "$dest/WEB-INF/classes" "$dest/WEB-INF/lib"
  cp -r "$src/." "$dest/"
  cp -r target/classes/. "$dest/WEB-INF/classes/"
  cp -l target/lib/*.jar "$dest/WEB-INF/lib/"
  CONTEXTS+=(--path "/$name" "$dest")
done

# The legacy Insight server stand-in's data (users LAS signs in; the publisher account sys/sys).
STORE=${INSIGHT_SERVER_STORE:-$PWD/stubs/src/main/resources/insight-store}

# LAS's index upload (file-upload.htm) swaps in the viewer's index folder between two calls of the viewer's
# maintenance switch (?smguid= its maintenanceGuid, a row of default-data.sql).
GUID=$(mysql -N -uluna -pluna -h127.0.0.1 luna -e "SELECT ATTRIBUTEVALUE FROM APPLICATIONCONFIGURATION WHERE ATTRIBUTE = 'maintenanceGuid'")
INDEX=$(sed -n 's/^lucene.indexPhysicalDirectory=//p' src/main/resources/luna.properties)

# The self-signed key of https, made once. The viewer's session cookie is Secure, so the publisher's clients
# (e.g. AnnotationExporter) stay signed in only over https; a Java client trusts the key with
# -Djavax.net.ssl.trustStore=target/https.p12 -Djavax.net.ssl.trustStorePassword=changeit.
KEYSTORE=$PWD/target/https.p12
[ -f "$KEYSTORE" ] || keytool -genkeypair -alias luna -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$KEYSTORE" -storepass changeit

exec java -DstaticResourcePath="$PWD/target/classes/" -Dinsight.server.store="$STORE" \
  -Dlas.publisher.username=sys -Dlas.publisher.password=sys \
  -Dlas.maintenanceCommand="http://127.0.0.1:8080/luna/servlet/?smguid=$GUID" -Dlas.indexDirectory="$INDEX" \
  -Dlas.collectionIndexDirectory="$(sed -n 's/^content.distribution.index.directory=//p' src/main/resources/luna.properties)" \
  -Djetty.http.port=8080 -Djetty.ssl.port=8443 \
  -Djetty.sslContext.keyStorePath="$KEYSTORE" -Djetty.sslContext.keyStorePassword=changeit \
  -jar target/solr-run/jetty-runner-9.4.57.v20241219.jar --config scripts/jetty.xml "${CONTEXTS[@]}"
