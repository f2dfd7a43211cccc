-- Prosody (Debian package "prosody") for the XMPP scenarios (code 101) and their tests:
-- host "localhost" on 127.0.0.1:5222, in-band registration, vCard, MUC at conference.localhost,
-- offline messages, a SOCKS5 proxy for files, no TLS. Start from the project folder:
--   mkdir -p target/prosody && prosody --config conf/prosody.cfg.lua &
-- Data and log go to target/prosody; stubs/mod_mobile_room.lua stands in for the mobile server's rooms.

run_as_root = true
data_path = "target/prosody"
plugin_paths = { "../../stubs" } -- from data_path, where prosody runs
log = { info = "target/prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
proxy65_ports = { 5226 }
proxy65_interfaces = { "127.0.0.1" }

modules_enabled = {
	"disco"; "roster"; "saslauth"; "register"; "vcard_legacy"; "vcard4"; "pep"; "private";
	"offline"; "ping"; "time"; "version"; "uptime"; "mobile_room";
}
modules_disabled = { "s2s"; "tls" }

authentication = "internal_plain"
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
limits = { }

VirtualHost "localhost"

-- Entering a room that does not exist creates it, open at once. (Smack 3.2.1 keeps one status code
-- of a room presence and prosody sends 110 after 201, so MultiUserChat.create, action 20, fails here.)
Component "conference.localhost" "muc"
	restrict_room_creation = false
	muc_room_locking = false
	muc_room_default_public = true
	modules_enabled = { "mobile_room" }

Component "proxy.localhost" "proxy65"
	proxy65_address = "127.0.0.1"
