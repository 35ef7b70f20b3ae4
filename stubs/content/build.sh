#!/bin/sh
# Builds the binary forms of the sample content (sqlite DBs, the asset pack) into $1 (the Maven build folder).
# $1/assets is the app's assets folder (aapt -A); $1/content is what the stand-in game server serves.
set -e
out=$1
mkdir -p "$out/assets" "$out/content"
