#!/usr/bin/env bash
# Stand-in setup: a local Kerberos KDC (Debian's krb5-kdc and krb5-admin-server packages) for the
# Kerberos token test of BoxConnection.run(). Realm BOX.TEST, listening on 127.0.0.1 only, with the
# service principal HTTP/127.0.0.1 (key in DIR/http.keytab) and a client principal (key in
# DIR/client.keytab).
# Usage: bash stubs/krb5-kdc.sh [DIR]   (DIR defaults to /tmp/box-kdc; stop: kill $(cat DIR/kdc.pid))
set -euo pipefail
DIR=${1:-/tmp/box-kdc}
PORT=${BOX_KDC_PORT:-18088}
REALM=BOX.TEST
[ -f "$DIR/kdc.pid" ] && kill "$(cat "$DIR/kdc.pid")" 2>/dev/null || true
rm -rf "$DIR"; mkdir -p "$DIR"
cat > "$DIR/krb5.conf" <<CONF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    dns_canonicalize_hostname = false
    rdns = false
    udp_preference_limit = 1
[realms]
    $REALM = {
        kdc = 127.0.0.1:$PORT
    }
CONF
cat > "$DIR/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$PORT
    kdc_tcp_listen = 127.0.0.1:$PORT
[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        acl_file = $DIR/kadm5.acl
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }
[logging]
    kdc = FILE:$DIR/kdc.log
CONF
: > "$DIR/kadm5.acl"
export KRB5_CONFIG="$DIR/krb5.conf" KRB5_KDC_PROFILE="$DIR/kdc.conf"
kdb5_util create -s -r "$REALM" -P "$(head -c 24 /dev/urandom | base64)" > /dev/null
kadmin.local -r "$REALM" -q "addprinc -randkey client@$REALM" > /dev/null 2>&1
kadmin.local -r "$REALM" -q "addprinc -randkey HTTP/127.0.0.1@$REALM" > /dev/null 2>&1
kadmin.local -r "$REALM" -q "ktadd -k $DIR/client.keytab client@$REALM" > /dev/null 2>&1
kadmin.local -r "$REALM" -q "ktadd -k $DIR/http.keytab HTTP/127.0.0.1@$REALM" > /dev/null 2>&1
krb5kdc -r "$REALM" -P "$DIR/kdc.pid"
for i in $(seq 50); do [ -s "$DIR/kdc.pid" ] && break; sleep 0.1; done
echo "KDC for $REALM on 127.0.0.1:$PORT, files in $DIR"
