#!/usr/bin/env bash
# Installs (apt-get) and starts on loopback what the tests talk to: MariaDB with the test databases
# and user, and Redis (one node, two shards, a three-node cluster). Safe to run twice.
set -eu

DB_USER=bsp DB_PASS=bsppw
REDIS_PW=redispw
REDIS_DIR=/tmp/backend-redis

need=()
command -v mariadbd >/dev/null || need+=(mariadb-server mariadb-client)
command -v redis-server >/dev/null || need+=(redis-server)
command -v redis-cli >/dev/null || need+=(redis-tools)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

# MariaDB on 3306, with 3307 as the extra port that the read-only entries use as readPort.
if ! mysqladmin -h 127.0.0.1 -P 3306 -u "$DB_USER" -p"$DB_PASS" ping >/dev/null 2>&1; then
    if ! mysqladmin ping >/dev/null 2>&1; then
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
        (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --extra-port=3307 \
            >/tmp/backend-mariadb.log 2>&1 &)
        for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
    fi
    mysql -u root <<SQL
CREATE DATABASE IF NOT EXISTS appdb1;
CREATE DATABASE IF NOT EXISTS appdb2;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON appdb1.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL ON appdb2.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
SQL
fi
# The extra port takes one connection by default; the read-only pools need one per database.
mysql -u root -e "SET GLOBAL extra_max_connections = 100"

# Redis: each node's password is dbName@user@password, as DataSourceMeta.getReidsPasswd sends it.
start_redis() { # port password [extra args]
    local port=$1 pw=$2
    shift 2
    redis-cli -p "$port" -a "$pw" --no-auth-warning ping 2>/dev/null | grep -q PONG && return 0
    mkdir -p "$REDIS_DIR/$port"
    redis-server --port "$port" --bind 127.0.0.1 --daemonize yes --dir "$REDIS_DIR/$port" \
        --requirepass "$pw" --save '' --appendonly no --logfile "$REDIS_DIR/$port.log" "$@"
    for _ in $(seq 30); do
        redis-cli -p "$port" -a "$pw" --no-auth-warning ping 2>/dev/null | grep -q PONG && return 0
        sleep 0.2
    done
    echo "redis on $port did not start" >&2
    return 1
}
start_redis 6380 "r1@app@$REDIS_PW"
start_redis 6381 "s1@app@$REDIS_PW"
start_redis 6382 "s2@app@$REDIS_PW"
CLUSTER_PW="c@app@$REDIS_PW"
for port in 7001 7002 7003; do
    start_redis "$port" "$CLUSTER_PW" --cluster-enabled yes --cluster-config-file "nodes-$port.conf" \
        --masterauth "$CLUSTER_PW"
done
# Nodes restarted from their saved nodes-*.conf rejoin on their own; otherwise (re)create the cluster.
cluster_cli() { redis-cli -p "$1" -a "$CLUSTER_PW" --no-auth-warning "${@:2}"; }
formed=yes
for port in 7001 7002 7003; do
    cluster_cli "$port" cluster info | grep -q cluster_known_nodes:3 || formed=no
done
if [ $formed = no ]; then
    for port in 7001 7002 7003; do
        cluster_cli "$port" flushall >/dev/null
        cluster_cli "$port" cluster reset hard >/dev/null
    done
    redis-cli -a "$CLUSTER_PW" --no-auth-warning --cluster create 127.0.0.1:7001 127.0.0.1:7002 \
        127.0.0.1:7003 --cluster-yes >/dev/null
fi
for _ in $(seq 60); do
    cluster_cli 7001 cluster info | grep -q cluster_state:ok && break
    sleep 0.5
done
cluster_cli 7001 cluster info | grep -q cluster_state:ok || { echo "redis cluster is not ok" >&2; exit 1; }
echo "services: MariaDB on 3306/3307, Redis on 6380-6382 and cluster 7001-7003"
