#!/usr/bin/env bash
# Brings up what the web apps and the tests need on this machine: MariaDB with the schema loaded.
# Run as root (it installs what is missing from Debian's packages).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mysqld >/dev/null 2>&1 && ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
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
  mysql -uroot luna < "002_selmevia/src/main/resources/sql/$sql.sql"
done
