#!/usr/bin/env bash
# Starts the application: PostgreSQL 15 (data kept in $ALSALOR_HOME/pgdata), the sign-in stand-in
# and Payara Micro with target/app.war, served at http://127.0.0.1:8080/app/api/.
#   ./start.sh               Payara in the foreground
#   ./start.sh --background  Payara in the background; returns once the API answers
#   ./start.sh stop          stops Payara, the stand-in and PostgreSQL
# Runs as root (PostgreSQL runs as user postgres). A second run keeps the data of the first.
set -euo pipefail
cd "$(dirname "$0")"

ALSALOR_HOME="$(realpath -m "${ALSALOR_HOME:-$HOME/alsalor}")"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="$ALSALOR_HOME/pgdata"
PGSOCK=/run/postgresql
RUN="$ALSALOR_HOME/run"
PAYARA_JAR=target/payara/payara-micro-5.2022.5.jar
ALSALOR_PORT="${ALSALOR_PORT:-8080}"
SIGNIN_PORT="${SIGNIN_PORT:-8090}"
HEALTH_URL=http://127.0.0.1:$ALSALOR_PORT/app/api/security/session/init

export ALSALOR_HOME
export ALSALOR_APP="$ALSALOR_HOME"
export ALSALOR_CONFIG="$ALSALOR_HOME/config"
export ALSALOR_DB_HOST=127.0.0.1 ALSALOR_DB_PORT="${ALSALOR_DB_PORT:-5432}" ALSALOR_DB_NAME=alsalor
export ALSALOR_DB_USER=alsalor ALSALOR_DB_PASS=alsalor

# Runs a PostgreSQL program as user postgres (from / so that it can read its working folder).
as_pg() {
    (cd / && runuser -u postgres -- "$PGBIN/$1" "${@:2}")
}

psql_pg() {
    as_pg psql -h "$PGSOCK" -p "$ALSALOR_DB_PORT" -d postgres -tAq -v ON_ERROR_STOP=1 -c "$1"
}

# Stops the process whose pid is in the given file, if it still runs.
stop_pid() {
    local f="$1" pid
    [ -f "$f" ] || return 0
    pid="$(cat "$f")"
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for _ in $(seq 1 30); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 1
        done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$f"
}

running() {
    [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

if [ "${1:-}" = "stop" ]; then
    stop_pid "$RUN/payara.pid"
    stop_pid "$RUN/signin.pid"
    if [ -f "$PGDATA/PG_VERSION" ] && as_pg pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
        as_pg pg_ctl -D "$PGDATA" -m fast -w stop >/dev/null
    fi
    exit 0
fi

mkdir -p "$RUN" "$ALSALOR_CONFIG"

# --- WAR ---
if [ ! -f target/app.war ]; then
    mvn -B -q package -DskipTests
fi

# --- PostgreSQL ---
# The postgres user must be able to pass through every folder above the data folder.
d=""
IFS=/ read -ra parts <<< "${ALSALOR_HOME#/}"
for part in "${parts[@]}"; do
    d="$d/$part"
    if ! runuser -u postgres -- test -x "$d"; then
        echo "chmod o+x $d (so that PostgreSQL reaches $PGDATA)"
        chmod o+x "$d"
    fi
done
mkdir -p "$PGSOCK"
chown postgres:postgres "$PGSOCK"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    chown postgres:postgres "$PGDATA"
    chmod 700 "$PGDATA"
    as_pg initdb -D "$PGDATA" -U postgres -E UTF8 --locale=C.UTF-8 \
        --auth-local=peer --auth-host=scram-sha-256 >/dev/null
    cat >> "$PGDATA/postgresql.conf" <<EOF
listen_addresses = '127.0.0.1'
port = $ALSALOR_DB_PORT
unix_socket_directories = '$PGSOCK'
EOF
fi
if ! as_pg pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
    as_pg pg_ctl -D "$PGDATA" -l "$PGDATA/server.log" -w start >/dev/null
fi
if [ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname = 'alsalor'")" != "1" ]; then
    psql_pg "CREATE ROLE alsalor LOGIN PASSWORD 'alsalor'"
fi
if [ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname = 'alsalor'")" != "1" ]; then
    psql_pg "CREATE DATABASE alsalor OWNER alsalor"
fi

# --- Settings of the sign-in services, pointing at the stand-in (written once) ---
# Client id, secret and endpoints of the sign-in stand-in (com.alsalor.stubs.SignInServer).
if [ ! -f "$ALSALOR_CONFIG/ciudadano.json" ]; then
    cat > "$ALSALOR_CONFIG/ciudadano.json" <<EOF
{
    "syncRoles": true,
    "client_id": "alsalor",
    "client_secret": "alsalor-secret",
    "ciudadano_secret": "alsalor-secret",
    "ciudadano_service_url": "http://127.0.0.1:$SIGNIN_PORT/ciudadano/",
    "ciudadano_app_id": 1,
    "token_endpoint": "http://127.0.0.1:$SIGNIN_PORT/oidc/token",
    "userinfo_endpoint": "http://127.0.0.1:$SIGNIN_PORT/oidc/userinfo",
    "endsession_endpoint": "http://127.0.0.1:$SIGNIN_PORT/oidc/logout"
}
EOF
fi
if [ ! -f "$ALSALOR_CONFIG/keycloak.json" ]; then
    cat > "$ALSALOR_CONFIG/keycloak.json" <<EOF
{
    "active": true,
    "base_path": "http://127.0.0.1:$SIGNIN_PORT/keycloak",
    "realm": "alsalor",
    "clientid": "alsalor",
    "secret": "alsalor-secret"
}
EOF
fi

# reCAPTCHA checks go to the stand-in (its default secret); the rest is the shipped default.
if [ ! -f "$ALSALOR_CONFIG/sistem.json" ]; then
    sed -e 's|"recaptcha_secret": ""|"recaptcha_secret": "captcha-secret"|' \
        -e "s|\"recaptcha_url\": \"\"|\"recaptcha_url\": \"http://127.0.0.1:$SIGNIN_PORT/recaptcha/siteverify\"|" \
        src/main/resources/config/sistem.json > "$ALSALOR_CONFIG/sistem.json"
fi

# --- Sign-in stand-in ---
if ! running "$RUN/signin.pid"; then
    SIGNIN_CLIENT_ID=alsalor SIGNIN_CLIENT_SECRET=alsalor-secret SIGNIN_REALM=alsalor \
    java -cp "target/classes:target/app/WEB-INF/lib/*" com.alsalor.stubs.SignInServer "$SIGNIN_PORT" \
        > "$RUN/signin.log" 2>&1 &
    echo $! > "$RUN/signin.pid"
fi

# --- Payara Micro ---
if [ ! -f "$PAYARA_JAR" ]; then
    mvn -B -q dependency:copy -Dartifact=fish.payara.extras:payara-micro:5.2022.5 -DoutputDirectory=target/payara
fi
# Requests such as DELETE with a JSON body (a list of ids) are refused by the HTTP listener unless
# it is told to accept a body for them.
echo 'set configs.config.server-config.network-config.protocols.protocol.http-listener.http.allow-payload-for-undefined-http-methods=true' > "$RUN/preboot.asadmin"
PAYARA=(java -Dliquibase.analytics.enabled=false -jar "$PAYARA_JAR" --deploy target/app.war --port "$ALSALOR_PORT" --nocluster --prebootcommandfile "$RUN/preboot.asadmin")

if [ "${1:-}" != "--background" ]; then
    exec "${PAYARA[@]}"
fi

if running "$RUN/payara.pid"; then
    echo "Payara ya está en ejecución (pid $(cat "$RUN/payara.pid"))"
    exit 0
fi
nohup "${PAYARA[@]}" > "$RUN/payara.log" 2>&1 &
echo $! > "$RUN/payara.pid"
for _ in $(seq 1 240); do
    if curl -sf -o /dev/null "$HEALTH_URL"; then
        echo "Aplicación lista en http://127.0.0.1:$ALSALOR_PORT/app/api/ (log: $RUN/payara.log)"
        exit 0
    fi
    if ! running "$RUN/payara.pid"; then
        echo "Payara terminó; ver $RUN/payara.log" >&2
        tail -n 50 "$RUN/payara.log" >&2
        exit 1
    fi
    sleep 1
done
echo "La aplicación no respondió en 240 s; ver $RUN/payara.log" >&2
exit 1
