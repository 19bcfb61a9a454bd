#!/usr/bin/env python3
"""Stand-in for the user's web browser (set as BROWSER for xdg-open): loads the URL, follows redirects, drops the page."""
import sys
import urllib.request

with urllib.request.urlopen(sys.argv[1], timeout=60) as response:
    response.read()
