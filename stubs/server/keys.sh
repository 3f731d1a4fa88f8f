#!/usr/bin/env bash
# Makes the replacement server's key store (server.jks) and the trust store (trust.jks) that lets a
# JVM trust it, for the names radio-news.example and api.example.   usage: keys.sh DIR
set -eu
d=$1
[ -f "$d/trust.jks" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=radio-news.example \
  -ext SAN=dns:radio-news.example,dns:api.example -keystore "$d/server.jks" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$d/server.jks" -storepass changeit -file "$d/server.crt"
keytool -importcert -noprompt -alias server -file "$d/server.crt" -keystore "$d/trust.jks" -storepass changeit
