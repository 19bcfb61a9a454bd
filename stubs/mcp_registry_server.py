#!/usr/bin/env python3
"""Stand-in for the MCP server registry: answers GET /v0/servers (search, version=latest, limit, cursor
paging) over a JSON file holding a list of server.json entries.

Usage: python3 mcp_registry_server.py --data servers.json [--port 0]
Prints "listening <port>" on stdout once it accepts connections.
"""
import argparse
import json
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def version_key(v):
    return [int(p) if p.isdigit() else 0 for p in str(v).replace("-", ".").split(".")]


class Handler(BaseHTTPRequestHandler):
    data_file = None

    def log_message(self, fmt, *args):
        sys.stderr.write("registry-stub: " + (fmt % args) + "\n")

    def send_json(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path, _, query = self.path.partition("?")
        if path.rstrip("/") != "/v0/servers":
            return self.send_json(404, {"error": "not found"})
        q = dict(urllib.parse.parse_qsl(query))
        try:
            limit = int(q.get("limit", "30"))
        except ValueError:
            return self.send_json(400, {"error": "invalid limit"})
        if limit < 1 or limit > 100:
            return self.send_json(400, {"error": "limit must be between 1 and 100"})
        with open(self.data_file, encoding="utf-8") as f:
            servers = json.load(f)
        if q.get("version") == "latest":
            latest = {}
            for s in servers:
                cur = latest.get(s["name"])
                if cur is None or version_key(s.get("version", "0")) >= version_key(cur.get("version", "0")):
                    latest[s["name"]] = s
            servers = list(latest.values())
        search = q.get("search", "").lower()
        if search:
            servers = [s for s in servers if search in s["name"].lower()]
        servers.sort(key=lambda s: (s["name"], version_key(s.get("version", "0"))))
        # Der Cursor ist "<name>:<version>" des letzten Eintrags der vorigen Seite.
        cursor = q.get("cursor")
        if cursor:
            name, _, version = cursor.rpartition(":")
            after = (name, version_key(version))
            servers = [s for s in servers if (s["name"], version_key(s.get("version", "0"))) > after]
        page, rest = servers[:limit], servers[limit:]
        metadata = {"count": len(page)}
        if rest:
            last = page[-1]
            metadata["nextCursor"] = "%s:%s" % (last["name"], last.get("version", ""))
        self.send_json(200, {"servers": [{"server": s, "_meta": {}} for s in page], "metadata": metadata})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", required=True)
    args = ap.parse_args()
    Handler.data_file = args.data
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
