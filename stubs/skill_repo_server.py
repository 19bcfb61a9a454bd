#!/usr/bin/env python3
"""Stand-in for the outside addresses of the skill importer (SkillImporter): serves a folder of skill
repositories, <root>/<owner>/<repo>/..., as
  - the GitHub API's tree listing, GET /repos/<owner>/<repo>/git/trees/<ref>[?recursive=1],
  - GitHub's raw files, GET /<owner>/<repo>/<ref>/<path> (the folder has no branches: any ref serves it),
and as mcp.directory's skill pages, GET /skills/<slug>, holding the GitHub link of the skill that the mapping
file (JSON object, slug -> "owner/repo[/path]") names.

Usage: python3 skill_repo_server.py --root FOLDER [--skills MAPPING.json] [--port 0]
Prints "listening <port>" on stdout once it accepts connections.
"""
import argparse
import hashlib
import html
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    root = None
    skills = None

    def log_message(self, fmt, *args):
        sys.stderr.write("skill-repo-stub: " + (fmt % args) + "\n")

    def send(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj).encode(), "application/json; charset=utf-8")

    def inside(self, *parts):
        """The path below root, or None when it leaves root."""
        path = os.path.realpath(os.path.join(self.root, *parts))
        return path if path.startswith(self.root + os.sep) else None

    def do_GET(self):
        path, _, query = self.path.partition("?")
        parts = [urllib.parse.unquote(p) for p in path.split("/") if p]
        if len(parts) == 6 and parts[0] == "repos" and parts[3:5] == ["git", "trees"]:
            return self.tree(parts[1], parts[2], "recursive" in dict(urllib.parse.parse_qsl(query)))
        if len(parts) == 2 and parts[0] == "skills":
            return self.skill_page(parts[1])
        if len(parts) >= 4:
            file = self.inside(parts[0], parts[1], *parts[3:])
            if file and os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.send(200, f.read(), "text/plain; charset=utf-8")
        self.send(404, b"404: Not Found", "text/plain; charset=utf-8")

    def tree(self, owner, repo, recursive):
        base = self.inside(owner, repo)
        if not base or not os.path.isdir(base):
            return self.send_json(404, {"message": "Not Found", "status": "404"})
        entries = []
        for folder, dirs, files in os.walk(base):
            dirs[:] = sorted(d for d in dirs if d != ".git")
            rel = os.path.relpath(folder, base)
            for name in dirs:
                entries.append({"path": os.path.normpath(os.path.join(rel, name)), "mode": "040000", "type": "tree"})
            for name in sorted(files):
                with open(os.path.join(folder, name), "rb") as f:
                    data = f.read()
                sha = hashlib.sha1(b"blob %d\0" % len(data) + data).hexdigest()
                entries.append({"path": os.path.normpath(os.path.join(rel, name)), "mode": "100644", "type": "blob",
                                "sha": sha, "size": len(data)})
            if not recursive:
                break
        entries.sort(key=lambda e: e["path"])
        self.send_json(200, {"tree": entries, "truncated": False})

    def skill_page(self, slug):
        source = None
        if self.skills:
            with open(self.skills, encoding="utf-8") as f:
                source = json.load(f).get(slug)
        if not source:
            return self.send(404, b"<html><body>Skill not found</body></html>", "text/html; charset=utf-8")
        owner, repo, *rest = source.strip("/").split("/")
        link = "https://github.com/%s/%s" % (owner, repo) + ("/tree/HEAD/" + "/".join(rest) if rest else "")
        page = "<html><head><title>%s</title></head><body><h1>%s</h1><a href=\"%s\">Source on GitHub</a></body></html>" % (
            html.escape(slug), html.escape(slug), html.escape(link))
        self.send(200, page.encode(), "text/html; charset=utf-8")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--root", required=True)
    ap.add_argument("--skills")
    args = ap.parse_args()
    Handler.root = os.path.realpath(args.root)
    Handler.skills = args.skills
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
