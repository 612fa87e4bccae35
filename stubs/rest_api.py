#!/usr/bin/env python3
"""A stand-in REST API with its OpenAPI description, for trying and testing okay-guard's
`openapi <spec> [base]` servers. Not a real product's API: a small one written for this project.

GET  /openapi.json             the description (JSON), naming the endpoints below
GET  /orders/{id}              an order, by its id in the path
GET  /orders?status=S          the orders with that status, from the query
POST /refunds                  {"order": id, "amount": n}: checks the amount against the order, records the refund
Run: python3 stubs/rest_api.py [PORT]   (default 8092), then: openapi http://127.0.0.1:8092/openapi.json
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ORDERS = {"A1": {"id": "A1", "total": 120, "status": "paid", "refunded": 0},
          "A2": {"id": "A2", "total": 40, "status": "open", "refunded": 0}}

SPEC = {
    "openapi": "3.0.0",
    "info": {"title": "orders", "version": "1"},
    "paths": {
        "/orders/{id}": {"get": {"operationId": "get_order", "summary": "An order by its id",
                                 "parameters": [{"name": "id", "in": "path", "required": True, "schema": {"type": "string"}}]}},
        "/orders": {"get": {"operationId": "list_orders", "summary": "The orders with a status",
                            "parameters": [{"name": "status", "in": "query", "schema": {"type": "string"}}]}},
        "/refunds": {"post": {"operationId": "refund_order", "summary": "Refund an amount of an order",
                              "requestBody": {"content": {"application/json": {"schema": {
                                  "type": "object", "required": ["order", "amount"],
                                  "properties": {"order": {"type": "string"}, "amount": {"type": "number"}}}}}}}},
    },
}


class Api(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        order = re.fullmatch(r"/orders/([^/]+)", url.path)
        if url.path == "/openapi.json":
            self.send(200, SPEC)
        elif order:
            o = ORDERS.get(order.group(1))
            self.send(200, o) if o else self.send(404, {"error": "no such order"})
        elif url.path == "/orders":
            status = parse_qs(url.query).get("status", [None])[0]
            self.send(200, [o for o in ORDERS.values() if status is None or o["status"] == status])
        else:
            self.send(404, {"error": "no such path"})

    def do_POST(self):
        if urlparse(self.path).path != "/refunds":
            return self.send(404, {"error": "no such path"})
        body = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))) or b"{}")
        o, amount = ORDERS.get(body.get("order")), body.get("amount")
        if o is None:
            return self.send(404, {"error": "no such order"})
        if not isinstance(amount, (int, float)) or amount <= 0 or o["refunded"] + amount > o["total"]:
            return self.send(422, {"error": f"cannot refund {amount} of {o['total'] - o['refunded']} left"})
        o["refunded"] += amount
        self.send(200, {"order": o["id"], "refunded": o["refunded"]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8092), Api).serve_forever()
