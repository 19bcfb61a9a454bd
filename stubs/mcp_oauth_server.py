#!/usr/bin/env python3
"""Stand-in for the sign-in side of a remote MCP server: an OAuth 2.0 authorization server (discovery,
dynamic client registration, authorize with PKCE, token and refresh) in front of an MCP HTTP server
(--upstream) that it forwards /mcp to only with a valid bearer token.

Usage: python3 mcp_oauth_server.py --upstream http://127.0.0.1:3001/mcp [--port 0] [--expires-in 3600]
Prints "listening <port>" on stdout once it accepts connections.
"""
import argparse
import base64
import hashlib
import http.client
import json
import secrets
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOP_BY_HOP = {"connection", "keep-alive", "transfer-encoding", "te", "trailer", "upgrade",
              "proxy-authorization", "proxy-authenticate", "host", "content-length", "date", "server"}


class State:
    def __init__(self, expires_in):
        self.lock = threading.Lock()
        self.expires_in = expires_in
        self.clients = {}   # client_id -> registration
        self.codes = {}     # code -> (client_id, redirect_uri, challenge, scope)
        self.access = {}    # access token -> expiry (epoch seconds)
        self.refresh = {}   # refresh token -> (client_id, scope)

    def issue(self, client_id, scope):
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        self.access[access] = time.time() + self.expires_in
        self.refresh[refresh] = (client_id, scope)
        body = {"access_token": access, "token_type": "Bearer", "expires_in": self.expires_in,
                "refresh_token": refresh}
        if scope:
            body["scope"] = scope
        return body


class Handler(BaseHTTPRequestHandler):
    state = None
    upstream = None

    def log_message(self, fmt, *args):
        sys.stderr.write("oauth-stub: " + (fmt % args) + "\n")

    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_address[1])

    def send_json(self, status, obj, extra=None):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    # --- routing ---
    def do_GET(self):
        path, _, query = self.path.partition("?")
        if path.startswith("/.well-known/oauth-protected-resource"):
            return self.send_json(200, {"resource": self.base() + "/mcp",
                                        "authorization_servers": [self.base()],
                                        "bearer_methods_supported": ["header"]})
        if path == "/.well-known/oauth-authorization-server":
            b = self.base()
            return self.send_json(200, {
                "issuer": b, "authorization_endpoint": b + "/authorize", "token_endpoint": b + "/token",
                "registration_endpoint": b + "/register", "response_types_supported": ["code"],
                "grant_types_supported": ["authorization_code", "refresh_token"],
                "code_challenge_methods_supported": ["S256"], "scopes_supported": ["mcp"],
                "token_endpoint_auth_methods_supported": ["none"]})
        if path == "/authorize":
            return self.authorize(dict(urllib.parse.parse_qsl(query)))
        if path == "/mcp":
            return self.proxy()
        self.send_json(404, {"error": "not_found"})

    def do_POST(self):
        path = self.path.partition("?")[0]
        if path == "/register":
            return self.register()
        if path == "/token":
            return self.token()
        if path == "/mcp":
            return self.proxy()
        self.send_json(404, {"error": "not_found"})

    def do_DELETE(self):
        if self.path.partition("?")[0] == "/mcp":
            return self.proxy()
        self.send_json(404, {"error": "not_found"})

    # --- OAuth ---
    def register(self):
        try:
            req = json.loads(self.body() or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "invalid_client_metadata"})
        uris = req.get("redirect_uris") or []
        if not uris:
            return self.send_json(400, {"error": "invalid_redirect_uri"})
        client_id = secrets.token_urlsafe(12)
        reg = dict(req, client_id=client_id, client_id_issued_at=int(time.time()))
        with self.state.lock:
            self.state.clients[client_id] = reg
        self.send_json(201, reg)

    def authorize(self, q):
        reg = self.state.clients.get(q.get("client_id", ""))
        redirect = q.get("redirect_uri", "")
        if reg is None or redirect not in reg.get("redirect_uris", []):
            return self.send_json(400, {"error": "invalid_client"})
        sep = "&" if "?" in redirect else "?"
        params = {"state": q.get("state", "")}
        if q.get("response_type") != "code" or q.get("code_challenge_method") != "S256" \
                or not q.get("code_challenge"):
            params["error"] = "invalid_request"
        else:
            code = secrets.token_urlsafe(16)
            with self.state.lock:
                self.state.codes[code] = (q["client_id"], redirect, q["code_challenge"], q.get("scope"))
            params["code"] = code
        # Kein Anmeldeformular: die Zustimmung gilt als erteilt, zurück zum Loopback-Callback.
        self.send_response(302)
        self.send_header("Location", redirect + sep + urllib.parse.urlencode(params))
        self.send_header("Content-Length", "0")
        self.end_headers()

    def token(self):
        form = dict(urllib.parse.parse_qsl(self.body().decode()))
        grant = form.get("grant_type")
        with self.state.lock:
            if grant == "authorization_code":
                entry = self.state.codes.pop(form.get("code", ""), None)
                if entry is None:
                    return self.send_json(400, {"error": "invalid_grant"})
                client_id, redirect, challenge, scope = entry
                verifier = form.get("code_verifier", "")
                digest = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b"=").decode()
                if form.get("client_id") != client_id or form.get("redirect_uri") != redirect or digest != challenge:
                    return self.send_json(400, {"error": "invalid_grant"})
                return self.send_json(200, self.state.issue(client_id, scope))
            if grant == "refresh_token":
                entry = self.state.refresh.pop(form.get("refresh_token", ""), None)
                if entry is None or entry[0] != form.get("client_id"):
                    return self.send_json(400, {"error": "invalid_grant"})
                return self.send_json(200, self.state.issue(*entry))
        self.send_json(400, {"error": "unsupported_grant_type"})

    # --- protected MCP resource ---
    def proxy(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else ""
        expiry = self.state.access.get(token)
        if expiry is None or expiry < time.time():
            meta = self.base() + "/.well-known/oauth-protected-resource"
            return self.send_json(401, {"error": "invalid_token"},
                                  {"WWW-Authenticate": 'Bearer resource_metadata="%s"' % meta})
        body = self.body()
        up = urllib.parse.urlsplit(self.upstream)
        conn = http.client.HTTPConnection(up.hostname, up.port, timeout=600)
        headers = {k: v for k, v in self.headers.items() if k.lower() not in HOP_BY_HOP | {"authorization"}}
        conn.request(self.command, up.path + ("?" + self.path.partition("?")[2] if "?" in self.path else ""),
                     body=body if body else None, headers=headers)
        resp = conn.getresponse()
        self.send_response(resp.status)
        length = resp.getheader("Content-Length")
        for k, v in resp.getheaders():
            if k.lower() not in HOP_BY_HOP:
                self.send_header(k, v)
        if length is not None:
            self.send_header("Content-Length", length)
        self.send_header("Connection", "close")
        self.end_headers()
        try:
            # Streamt auch SSE-Antworten stückweise durch, bis der Upstream schließt.
            while True:
                chunk = resp.read1(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            conn.close()
        self.close_connection = True


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--upstream", required=True, help="URL of the MCP HTTP endpoint to protect")
    ap.add_argument("--expires-in", type=int, default=3600)
    args = ap.parse_args()
    Handler.state = State(args.expires_in)
    Handler.upstream = args.upstream
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
