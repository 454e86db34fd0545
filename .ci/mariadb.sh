#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB on 127.0.0.1:3306 (and 127.0.0.2:3306, where the tests'
# registry places a second instance), and creates the user that the tests and the example use.
set -eu
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
conf=/etc/mysql/mariadb.conf.d/99-telverix.cnf
if [ ! -f "$conf" ]; then
	printf '[mariadbd]\nbind-address = 127.0.0.1,127.0.0.2\n' > "$conf"
	service mariadb stop >/dev/null 2>&1 || true
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
	for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'telverix'@'%' IDENTIFIED BY 'telverix';
CREATE USER IF NOT EXISTS 'telverix'@'localhost' IDENTIFIED BY 'telverix';
GRANT ALL ON *.* TO 'telverix'@'%'; GRANT ALL ON *.* TO 'telverix'@'localhost'; FLUSH PRIVILEGES;"
