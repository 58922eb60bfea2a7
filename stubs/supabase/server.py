#!/usr/bin/env python3
"""Stand-in for Supabase's REST API (PostgREST) for the app_alerts table, for runs on this machine.

    python3 stubs/supabase/server.py ROWS.json PORT

Serves GET /rest/v1/app_alerts on 127.0.0.1:PORT from ROWS.json (a JSON array of rows, read anew on
every request, so an edit shows on the next poll), applying COLUMN=eq.VALUE filters (active=eq.true),
order=COLUMN.desc|asc and limit. Refuses a request without the apikey header (401). PORT 0 picks a
free port; the port in use is printed on the first line.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if self.headers.get("apikey") is None:
            return self.send(401, {"message": "No API key found in request"})
        if url.path != "/rest/v1/app_alerts":
            return self.send(404, {"message": "relation does not exist"})
        with open(sys.argv[1], encoding="utf-8") as f:
            rows = json.load(f)
        query = parse_qsl(url.query)
        for name, value in query:
            if value.startswith("eq."):
                # compared as PostgREST writes values: true, false, null and numbers as JSON text
                rows = [r for r in rows if text(r.get(name)) == value[3:]]
        query = dict(query)
        if "order" in query:
            # one column; timestamps in one form sort as text
            column, _, way = query["order"].partition(".")
            present = sorted((r for r in rows if r.get(column) is not None), key=lambda r: text(r[column]),
                             reverse=way == "desc")
            nulls = [r for r in rows if r.get(column) is None]
            rows = nulls + present if way == "desc" else present + nulls  # as Postgres places nulls
        if "limit" in query:
            rows = rows[: int(query["limit"])]
        self.send(200, rows)

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def text(value):
    return value if isinstance(value, str) else json.dumps(value)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    print(server.server_port, flush=True)
    server.serve_forever()
