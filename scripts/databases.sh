#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB and ClickHouse from Debian's packages, listening on
# 127.0.0.1 only, and makes the user and databases the example and the tests use. Idempotent.
set -euo pipefail

DB_NAME=${SCHEDULE2_DB:-schedule2}
DB_USER=${SCHEDULE2_MYSQL_USER:-schedule2}
DB_PASSWORD=${SCHEDULE2_MYSQL_PASSWORD:-schedule2}

if ! command -v mariadbd >/dev/null || ! command -v clickhouse-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server clickhouse-server clickhouse-client
fi

# MariaDB
if ! mariadb-admin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping --silent 2>/dev/null && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';"

# ClickHouse
if ! clickhouse-client --host 127.0.0.1 --query "select 1" >/dev/null 2>&1; then
    mkdir -p /var/lib/clickhouse /var/log/clickhouse-server
    chown -R clickhouse:clickhouse /var/lib/clickhouse /var/log/clickhouse-server
    (cd /var/lib/clickhouse && su -s /bin/sh clickhouse -c \
        "clickhouse-server --config-file=/etc/clickhouse-server/config.xml -- --listen_host=127.0.0.1 >/dev/null 2>&1 &")
    for _ in $(seq 60); do clickhouse-client --host 127.0.0.1 --query "select 1" >/dev/null 2>&1 && break; sleep 1; done
fi
clickhouse-client --host 127.0.0.1 --query "CREATE DATABASE IF NOT EXISTS $DB_NAME"
echo "databases: MariaDB and ClickHouse answer on 127.0.0.1, database $DB_NAME"
