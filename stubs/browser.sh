#!/bin/sh
# Stand-in browser: not a browser. It appends each address it is asked to open, one a line,
# to stubs/browser.log (or $STANDIN_BROWSER_LOG), so the program's "open in the browser" jobs can
# be checked here. stubs/standins.sh registers it as the user's http/https handler.
for url in "$@"; do
	echo "$url" >> "${STANDIN_BROWSER_LOG:-$(dirname "$0")/browser.log}"
done
