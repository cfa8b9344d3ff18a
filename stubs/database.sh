#!/bin/sh
# Stand-in for the database server: a local MariaDB on localhost:3306 with
# database xloader and user scott/tiger. Installs mariadb-server from Debian's
# packages when missing, starts it when not running; safe to run twice.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mysqld_safe --port=3306 >/dev/null 2>&1 &)
    i=0
    until mariadb-admin ping >/dev/null 2>&1; do
        i=$((i + 1))
        [ $i -lt 60 ] || { echo "MariaDB did not start" >&2; exit 1; }
        sleep 1
    done
fi
mariadb -e "create database if not exists xloader;
create user if not exists 'scott'@'%' identified by 'tiger';
create user if not exists 'scott'@'localhost' identified by 'tiger';
grant all on xloader.* to 'scott'@'%';
grant all on xloader.* to 'scott'@'localhost';"
