#!/usr/bin/env python3
"""A stand-in MCP tool server, for trying and testing okay-guard.

Not a real product's server: a small one written for this project. It speaks MCP over stdio
(one JSON-RPC message a line: initialize, notifications/initialized, tools/list, tools/call),
or over HTTP when given --http PORT: each message POSTed, the answer in the body as JSON,
or as an event stream for tools/call when the client accepts one, and an mcp-session-id given
at initialize and asked of every later request. Its tools do real work on their arguments:
  refund(order, amount)  checks the amount and records the refund; answers the order's total
  read_file(path)        answers the text of a file
  add(a, b)              answers the sum, as text and as structuredContent {"sum": …}
Run: python3 stubs/mcp_server.py            (stdio)
     python3 stubs/mcp_server.py --http 8091  (MCP over HTTP at http://127.0.0.1:8091/mcp)
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOOLS = [
    {"name": "refund", "description": "Refund an amount on an order",
     "inputSchema": {"type": "object", "required": ["order", "amount"],
                     "properties": {"order": {"type": "string"}, "amount": {"type": "number"}}}},
    {"name": "read_file", "description": "Read a text file",
     "inputSchema": {"type": "object", "required": ["path"], "properties": {"path": {"type": "string"}}}},
    {"name": "add", "description": "Add two numbers",
     "inputSchema": {"type": "object", "required": ["a", "b"],
                     "properties": {"a": {"type": "number"}, "b": {"type": "number"}}}},
]

refunded = {}


def call(name, args):
    """The text of a tool's result, and whether it is an error."""
    if name == "refund":
        amount, order = args.get("amount"), str(args.get("order", ""))
        if not isinstance(amount, (int, float)) or amount <= 0 or not order:
            return "refund: an order and a positive amount are needed", True
        refunded[order] = refunded.get(order, 0) + amount
        return f"refunded {amount} on {order}; {refunded[order]} in all", False
    if name == "read_file":
        try:
            with open(str(args.get("path", "")), encoding="utf-8") as f:
                return f.read(), False
        except OSError as e:
            return f"read_file: {e.strerror}", True
    if name == "add":
        a, b = args.get("a"), args.get("b")
        if not all(isinstance(x, (int, float)) for x in (a, b)):
            return "add: two numbers are needed", True
        return str(a + b), False
    return f"no tool {name}", True


def answer(message):
    """The reply to one message, or None for a notification."""
    if "id" not in message:
        return None
    mid, method, params = message["id"], message.get("method"), message.get("params") or {}
    if method == "initialize":
        result = {"protocolVersion": "2025-06-18", "capabilities": {"tools": {}},
                  "serverInfo": {"name": "stub-tools", "version": "1"}}
    elif method == "tools/list":
        result = {"tools": TOOLS}
    elif method == "tools/call":
        text, error = call(params.get("name"), params.get("arguments") or {})
        result = {"content": [{"type": "text", "text": text}], "isError": error}
        if params.get("name") == "add" and not error:
            result["structuredContent"] = {"sum": json.loads(text)}
    else:
        return {"jsonrpc": "2.0", "id": mid, "error": {"code": -32601, "message": f"unknown method: {method}"}}
    return {"jsonrpc": "2.0", "id": mid, "result": result}


sessions = set()


class Http(BaseHTTPRequestHandler):
    def send(self, status, body=b"", headers=()):
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("content-length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        try:
            message = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))))
        except ValueError:
            return self.send(400, json.dumps({"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "parse error"}}).encode())
        headers = []
        if message.get("method") == "initialize":
            session = uuid.uuid4().hex
            sessions.add(session)
            headers.append(("mcp-session-id", session))
        elif self.headers.get("mcp-session-id") not in sessions:
            return self.send(400, b"no session: initialize first")
        reply = answer(message)
        if reply is None:
            return self.send(202, b"", headers)
        body = json.dumps(reply)
        if message.get("method") == "tools/call" and "text/event-stream" in self.headers.get("accept", ""):
            self.send(200, f"event: message\ndata: {body}\n\n".encode(), headers + [("content-type", "text/event-stream")])
        else:
            self.send(200, body.encode(), headers + [("content-type", "application/json")])

    def log_message(self, *args):
        pass


def main():
    if len(sys.argv) > 2 and sys.argv[1] == "--http":
        ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Http).serve_forever()
    for line in sys.stdin:
        if not line.strip():
            continue
        try:
            reply = answer(json.loads(line))
        except ValueError:
            reply = {"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "parse error"}}
        if reply is not None:
            sys.stdout.write(json.dumps(reply) + "\n")
            sys.stdout.flush()


if __name__ == "__main__":
    main()
