#!/usr/bin/env bash
# Stops the prosody that start.sh started (its pid is in PROSODY_RUN_DIR/server.pid).
set -u
export PROSODY_RUN_DIR="${PROSODY_RUN_DIR:-/tmp/nationale-prosody}"
PIDFILE="$PROSODY_RUN_DIR/server.pid"
[ -f "$PIDFILE" ] || exit 0
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null && ps -p "$PID" -o args= | grep -q prosody; then
    kill "$PID"
    for _ in $(seq 1 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.1
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f "$PIDFILE"
exit 0
