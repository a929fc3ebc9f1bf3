-- Stand-in for the back end's XMPP server, for development and CI: Debian's prosody on loopback, no TLS, plain auth.
-- start.sh sets PROSODY_RUN_DIR (data, pid file and log live there).
local run_dir = ENV_PROSODY_RUN_DIR or "/tmp/nationale-prosody"

run_as_root = true
daemonize = false
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
log = { { levels = { min = "info" }, to = "file", filename = run_dir .. "/prosody.log" } }
certificates = run_dir .. "/certs"

admins = { "server@localhost" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
c2s_direct_tls_ports = {}
s2s_ports = {}
component_ports = {}
http_ports = {}
https_ports = {}

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = false
storage = "internal"

modules_enabled = {
    "roster";
    "saslauth";
    "disco";
    "ping";
    "smacks";
    "posix";
}
modules_disabled = { "s2s", "tls", "offline", "c2s_direct_tls" }

VirtualHost "localhost"

Component "pubsub.localhost" "pubsub"
