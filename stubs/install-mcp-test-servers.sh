#!/usr/bin/env bash
# Installs the real MCP servers the mcp tests start (stdio filesystem, Streamable HTTP everything) from npm.
# Usage: stubs/install-mcp-test-servers.sh [prefix]   (default /tmp/apis-mcp-servers, which the tests read)
set -euo pipefail
prefix="${1:-/tmp/apis-mcp-servers}"
pkgs=(@modelcontextprotocol/server-filesystem@2026.8.31 @modelcontextprotocol/server-everything@2026.8.31)
if [ -x "$prefix/node_modules/.bin/mcp-server-filesystem" ] && [ -x "$prefix/node_modules/.bin/mcp-server-everything" ]; then
  exit 0
fi
npm install --prefix "$prefix" --no-audit --no-fund --loglevel=error "${pkgs[@]}" >/dev/null
