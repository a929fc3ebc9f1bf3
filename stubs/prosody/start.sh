#!/usr/bin/env bash
# Starts the local prosody (stubs/prosody/prosody.cfg.lua) in the background and creates the two
# accounts: the app's user app1/app1pass and the back end's sender server/serverpass.
# Data, log and pid files go under PROSODY_RUN_DIR (default /tmp/nationale-prosody).
set -eu
CFG="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
export PROSODY_RUN_DIR="${PROSODY_RUN_DIR:-/tmp/nationale-prosody}"
PIDFILE="$PROSODY_RUN_DIR/server.pid"
PORT=15222

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && port_open; then
    echo "prosody already running (pid $(cat "$PIDFILE"))"
    exit 0
fi
if port_open; then
    echo "port $PORT is taken by another process" >&2
    exit 1
fi
rm -rf "$PROSODY_RUN_DIR/data"
mkdir -p "$PROSODY_RUN_DIR/data" "$PROSODY_RUN_DIR/certs"
prosodyctl --config "$CFG" register app1 localhost app1pass
prosodyctl --config "$CFG" register server localhost serverpass
nohup prosody -F --config "$CFG" >"$PROSODY_RUN_DIR/stdout.log" 2>&1 </dev/null &
echo $! >"$PIDFILE"
for _ in $(seq 1 100); do
    if port_open; then
        echo "prosody running (pid $(cat "$PIDFILE")), c2s on 127.0.0.1:$PORT"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        break
    fi
    sleep 0.2
done
echo "prosody did not start; see $PROSODY_RUN_DIR/prosody.log and stdout.log" >&2
tail -n 20 "$PROSODY_RUN_DIR/stdout.log" "$PROSODY_RUN_DIR/prosody.log" >&2 || true
exit 1
