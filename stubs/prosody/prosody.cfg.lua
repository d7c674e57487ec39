-- Stand-in XMPP server for this project: configuration for Debian's prosody (0.12), written for
-- the project's runs. Plain XMPP on 127.0.0.1:5222, virtual host "localhost", no certificate
-- (so no TLS is offered), PLAIN authentication over the unencrypted stream, no in-band
-- registration (accounts are made with `prosodyctl register`), no s2s, no http.
-- Data, pid file and log go to the directory in the environment variable PROSODY_DATA
-- (absolute path). Start in the foreground:
--   PROSODY_DATA=/abs/dir prosody -F --config stubs/prosody/prosody.cfg.lua

-- The runs are root inside their own network namespace.
run_as_root = true

data_path = ENV_PROSODY_DATA
pidfile = "prosody.pid" -- relative to data_path
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
-- No certificate anywhere in there: no TLS (also keeps prosody from looking for a certs folder).
certificates = ENV_PROSODY_DATA

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"private"; -- XEP-0049 private storage (bookmarks)
	"ping";
	"posix";
}
modules_disabled = { "s2s" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

-- Passwords stored in plain text so the stand-in account server can check them
-- (stubs/server/StubServer.java reads <data>/<host>/accounts/<user>.dat).
authentication = "internal_plain"

VirtualHost "localhost"
