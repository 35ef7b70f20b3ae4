#!/bin/sh
# Builds the binary forms of the sample content (sqlite DBs, the asset pack) into $1 (the Maven build folder).
# $1/assets is the app's assets folder (aapt -A); $1/content is what the stand-in game server serves.
set -e
mkdir -p "$1"
out=$(cd "$1" && pwd) src=$(cd "$(dirname "$0")" && pwd) c=$(cd "$1" && pwd)/content
command -v sqlite3 >/dev/null || { apt-get update -qq && apt-get install -y -qq sqlite3; }
rm -rf "$c" "$out/smappack" "$out/assets"
mkdir -p "$c/files" "$c/db" "$out/assets/policy" "$out/smappack/content"
# art (stand-in: one solid shape each, art/) for every png the metadata names; html pages; the app's own assets (src/main/assets)
cp -r "$src/art" "$c/"
for f in $(grep -o '"key_name": "[^"]*\.png"' "$src/meta_data_get.json" | cut -d'"' -f4); do cp "$c/art/$f" "$c/files/$f"; done
cp "$src"/html/*.html "$c/files/" && cp "$src/banner.html" "$src/game.html" "$c/"
cp "$src/html/html_policy.html" "$out/assets/policy/html_pp.html" && cp "$src/html/html_tou.html" "$out/assets/policy/"
[ ! -d "$src/../../src/main/assets" ] || cp -r "$src/../../src/main/assets/." "$out/assets/"
# scenario, prologue and album DBs from their SQL (blobs read by readfile() from the content folder)
for s in "$src"/db/*.sql; do (cd "$c" && sqlite3 "db/$(basename "$s" .sql).db" < "$s"); done
# the metadata (with the real sizes of the files it names) and the platform coin shop's products
cp "$src/meta_data_get.json" "$src/products.json" "$c/"
for f in "$c"/files/* "$c"/db/*; do
  sed -i "s/\(\"key_name\": \"$(basename "$f")\"[^}]*\"size\": \)[0-9]*/\1$(stat -c %s "$f")/" "$c/meta_data_get.json"
done
# the asset pack: smappack/{meta_data_get.json, app_ini.json, content/*}, dated as the metadata's "updated"
cp "$c/meta_data_get.json" "$src/app_ini.json" "$out/smappack/"
cp "$c"/files/* "$out/smappack/content/"
for k in $(grep -o '"key_name": "[^"]*"' "$src/app_ini.json" | cut -d'"' -f4); do cp "$c/db/$k" "$out/smappack/content/"; done
tar -C "$out" --format=ustar --mtime=@1735689600 --owner=0 --group=0 --numeric-owner --sort=name -cf - smappack | gzip -n > "$out/assets/smappack.tgz"
rm -rf "$out/smappack"
