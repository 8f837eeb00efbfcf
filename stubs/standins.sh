#!/usr/bin/env bash
# Starts the stand-ins: registers stubs/browser.sh as this user's http/https and PDF (label
# preview) handler (the browser that java.awt.Desktop reaches through GTK and GIO), then runs
# the account service and eBay relay stand-in, stubs/StandIn.java, with the options given
# (e.g. --port 8443).
set -e
cd "$(dirname "$0")/.."
apps="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
mkdir -p "$apps"
printf '[Desktop Entry]\nType=Application\nName=Stand-in browser\nExec=%s %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;application/pdf;\nNoDisplay=true\n' \
  "$PWD/stubs/browser.sh" > "$apps/standin-browser.desktop"
gio mime x-scheme-handler/http standin-browser.desktop > /dev/null
gio mime x-scheme-handler/https standin-browser.desktop > /dev/null
gio mime application/pdf standin-browser.desktop > /dev/null
exec java stubs/StandIn.java "$@"
