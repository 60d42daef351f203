#!/usr/bin/env bash
# Installs what the build and tests need (aapt, Android's framework resources, Prosody), then starts
# Prosody on 127.0.0.1:5222 for the domain "localhost", with TLS from a self-signed certificate and
# the test accounts alice, bob and carol (password "secret"). Its files stay in .xmpp/. Can be run twice.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/.xmpp
if ! command -v aapt >/dev/null || ! command -v prosody >/dev/null ||
    [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res prosody
fi
mkdir -p "$dir/data"
if [ ! -f "$dir/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$dir/localhost.key" -out "$dir/localhost.crt"
  keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
fi
cat > "$dir/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = true
log = { info = "$dir/prosody.log" }
certificates = "$dir"
VirtualHost "localhost"
CFG
for user in alice bob carol; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "$user" localhost secret
done
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  nohup prosody --config "$dir/prosody.cfg.lua" >"$dir/stdout.log" 2>&1 &
  for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
    sleep 0.2
  done
  echo "Prosody did not start; see $dir/prosody.log" >&2
  exit 1
fi
