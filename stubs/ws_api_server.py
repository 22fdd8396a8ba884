#!/usr/bin/env python3
"""Stand-in for the WS API server, for runs and tests of the WS API client on this machine.

Usage: ws_api_server.py PORT ORG_TOKEN USER_KEY POLICIES_JSON
Listens on 127.0.0.1:PORT and takes the JSON that the client POSTs to /api/v1.4. It answers 401
when apiKey or userKey differ from the ones given here, 400 for a request type it does not
serve, and for getOrganizationPolicies {"policies": [...]} read from POLICIES_JSON.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, ORG_TOKEN, USER_KEY, POLICIES_FILE = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]


def policies():
    with open(POLICIES_FILE) as f:
        return {"policies": json.load(f)}


HANDLERS = {"getOrganizationPolicies": policies}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/v1.4":
            return self.answer(404, {"error": "unknown path " + self.path})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "the body is not JSON"})
        if request.get("apiKey") != ORG_TOKEN or request.get("userKey") != USER_KEY:
            return self.answer(401, {"error": "wrong organization token or user key"})
        handler = HANDLERS.get(request.get("requestType"))
        if handler is None:
            return self.answer(400, {"error": "unknown request type %s" % request.get("requestType")})
        self.answer(200, handler())

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", PORT), Handler)
    print("listening on 127.0.0.1:%d" % PORT, flush=True)
    server.serve_forever()
