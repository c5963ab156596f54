#!/usr/bin/env bash
# Brings Pear's services up or down: PostgreSQL (a private cluster), the Parse Server and the
# Facebook graph stand-in. Usage: backend/services.sh up|down
set -e
here="$(cd "$(dirname "$0")" && pwd)"
run="${PEAR_RUN_DIR:-/tmp/pear-services}"
pgdata="$run/pgdata"
pgbin="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"

wait_for() { # url
  for _ in $(seq 1 60); do curl -s -o /dev/null "$1" && return 0; sleep 1; done
  echo "no answer from $1" >&2; return 1
}

up() {
  mkdir -p "$run" && chmod 777 "$run"
  if [ ! -f "$pgdata/PG_VERSION" ]; then
    runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -A trust -U postgres >/dev/null
  fi
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$run/postgres.log" -w \
    -o "-p 55432 -k $run -c listen_addresses=127.0.0.1" status >/dev/null 2>&1 ||
    runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$run/postgres.log" -w \
      -o "-p 55432 -k $run -c listen_addresses=127.0.0.1" start >/dev/null
  psql -h 127.0.0.1 -p 55432 -U postgres -tc "SELECT 1 FROM pg_database WHERE datname='pear'" |
    grep -q 1 || psql -h 127.0.0.1 -p 55432 -U postgres -qc "CREATE DATABASE pear"
  [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
  if ! curl -s -o /dev/null http://127.0.0.1:1339/; then
    nohup node "$here/../stubs/graph/server.js" >"$run/graph.log" 2>&1 &
    echo $! >"$run/graph.pid"
  fi
  if ! curl -s -o /dev/null http://127.0.0.1:1337/parse/health; then
    (cd "$run"; nohup node "$here/index.js" >"$run/parse.log" 2>&1 & echo $! >"$run/parse.pid")
  fi
  wait_for http://127.0.0.1:1339/ && wait_for http://127.0.0.1:1337/parse/health
}

down() {
  for name in parse graph; do
    [ -f "$run/$name.pid" ] && kill "$(cat "$run/$name.pid")" 2>/dev/null || true
    rm -f "$run/$name.pid"
  done
  [ -f "$pgdata/PG_VERSION" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -m fast stop >/dev/null 2>&1 || true
}

"$1"
