#!/usr/bin/env bash
# Brings up what the web apps and the tests need on this machine: MariaDB with the schema loaded, the
# stand-ins for outside services (stubs/src/main/java/standins, one server on 127.0.0.1:8091), and an SMTP
# server for the viewer's mails (GreenMail on 127.0.0.1:3025, the mails read over IMAP 3143 or POP3 3110).
# Run as root (it installs what is missing from Debian's packages).
set -euo pipefail
cd "$(dirname "$0")/.."

# MariaDB, and exiv2 for the metadata tools
if ! command -v mariadbd >/dev/null 2>&1 || ! command -v exiv2 >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server exiv2 >/dev/null
fi
service mariadb start >/dev/null || service mariadb restart >/dev/null
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS luna CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'luna'@'localhost' IDENTIFIED BY 'luna';
CREATE USER IF NOT EXISTS 'luna'@'127.0.0.1' IDENTIFIED BY 'luna';
GRANT ALL ON luna.* TO 'luna'@'localhost';
GRANT ALL ON luna.* TO 'luna'@'127.0.0.1';
SQL
for sql in schema inscribe default-data; do
  mysql -uroot luna < "src/main/resources/sql/$sql.sql"
done
# folders the viewer's settings name (luna.properties general.tempFolder: exports; annotationImporter.*: annotation
# files to import and lists of media whose annotation documents to rebuild)
mkdir -p /tmp/luna/temp /tmp/luna/annotations/import /tmp/luna/annotations/mediaLists

if ! curl -sf http://127.0.0.1:8091/recaptcha/api.js >/dev/null 2>&1; then
  M=~/.m2/repository/com/fasterxml/jackson/core
  CP=$M/jackson-databind/2.15.4/jackson-databind-2.15.4.jar:$M/jackson-core/2.15.4/jackson-core-2.15.4.jar:$M/jackson-annotations/2.15.4/jackson-annotations-2.15.4.jar
  mvn -q -B dependency:get -Dartifact=com.fasterxml.jackson.core:jackson-databind:2.15.4 >/dev/null
  mvn -q -B dependency:get -Dartifact=com.fasterxml.jackson.core:jackson-annotations:2.15.4 >/dev/null
  # the library media processor's book text (LibraryMedia) reads PDFs with pdfbox
  mvn -q -B dependency:get -Dartifact=org.apache.pdfbox:pdfbox:1.8.17 >/dev/null
  P=~/.m2/repository/org/apache/pdfbox
  CP=$CP:$P/pdfbox/1.8.17/pdfbox-1.8.17.jar:$P/fontbox/1.8.17/fontbox-1.8.17.jar:$P/jempbox/1.8.17/jempbox-1.8.17.jar
  CP=$CP:$HOME/.m2/repository/commons-logging/commons-logging/1.1.1/commons-logging-1.1.1.jar
  mkdir -p target/standins-classes
  javac -d target/standins-classes -cp "$CP" stubs/src/main/java/standins/*.java
  nohup java -cp "target/standins-classes:$CP" standins.StandInServer stubs/src/main/resources/standins.properties \
    > target/standins.log 2>&1 &
  for i in $(seq 1 30); do
    curl -sf http://127.0.0.1:8091/recaptcha/api.js >/dev/null 2>&1 && break
    sleep 1
  done
fi

# The viewer's mails (luna.properties sendEmailDao.smtpHost/smtpPort): GreenMail standalone keeps every mail it
# takes; read them over IMAP (127.0.0.1:3143) or POP3 (127.0.0.1:3110), the recipient's address as user name and
# any password.
GM=target/greenmail/greenmail-standalone-1.6.15.jar
if ! (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; then
  [ -f "$GM" ] || mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/greenmail
  nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled \
    -jar "$GM" > target/greenmail.log 2>&1 &
  for i in $(seq 1 30); do
    (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null && break
    sleep 1
  done
fi
