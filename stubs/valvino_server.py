#!/usr/bin/env python3
"""A local stand-in for the valvino alert service, which can't be reached from here.

It answers what ValvinoClient sends (/connect, /alert, /event) for the accounts in a JSON
file, and prints each delivery to a webhook instead of posting it to a chat service.
Python 3 standard library only.
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

ACCOUNTS = {}
ALERTS = {}  # (key, summary) -> [id, occurrences]


def targets(account, names):
    """The enabled webhooks among names, or every enabled one when none is named."""
    return [w for w in account["webhooks"]
            if w["enabled"] and (not names or w["handle"] in names)]


def connect(key, account, body):
    print(f"connect {account['serverName']}: {json.dumps(body)}", flush=True)
    fields = ("serverName", "events", "webhooks", "eventsPerMinute")
    return 200, {name: account[name] for name in fields}


def alert(key, account, body):
    text, summary = body.get("text"), body.get("summary")
    if not isinstance(text, str) or not isinstance(summary, str):
        return 400, {"error": "bad_request", "message": "An alert needs a text and a summary."}
    seen = ALERTS.setdefault((key, summary), [f"a{len(ALERTS) + 1}", 0])
    seen[1] += 1
    for webhook in targets(account, body.get("webhooks")):
        print(f"alert -> {webhook['handle']}: {summary} (x{seen[1]})", flush=True)
    return 200, {"id": seen[0], "occurrences": seen[1], "isNew": seen[1] == 1}


def event(key, account, body):
    if body.get("event") not in account["events"]:
        return 200, {"delivered": 0}
    delivered = targets(account, body.get("webhooks"))
    for webhook in delivered:
        print(f"event -> {webhook['handle']}: {body['event']} | {body.get('title', '')}"
              f" | {body.get('message', '')} | {json.dumps(body.get('fields', {}))}", flush=True)
    return 200, {"delivered": len(delivered)}


ROUTES = {"/connect": connect, "/alert": alert, "/event": event}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        key = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if key not in ACCOUNTS:
            return self.answer(401, {"error": "invalid_key", "message": "Unknown API key."})
        if self.path not in ROUTES:
            return self.answer(404, {"error": "not_found", "message": f"No path {self.path}."})
        try:
            body = json.loads(raw.decode("utf-8"))
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.answer(400, {"error": "bad_request", "message": "The body is not a JSON object."})
        self.answer(*ROUTES[self.path](key, ACCOUNTS[key], body))

    def answer(self, status, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--accounts",
                        default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json"))
    args = parser.parse_args()
    with open(args.accounts, encoding="utf-8") as f:
        ACCOUNTS.update((account["key"], account) for account in json.load(f))
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    print(f"valvino stand-in on http://127.0.0.1:{args.port} with {len(ACCOUNTS)} account(s)", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
