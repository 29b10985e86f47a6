#!/usr/bin/env python3
"""Stand-in for the Google OAuth token endpoint and the Google Fit REST data calls that the
portal library's Google Fit sync (epic.mychart.android.library.googlefit: GoogleFitRequests,
GoogleFitRestClient, GoogleFitSyncTask) makes, for runs and tests on this machine.

  POST /oauth2/v4/token     form body; grant_type=authorization_code (code, client_id,
                            client_secret) or grant_type=refresh_token (refresh_token, client_id,
                            client_secret); replies {"access_token", "expires_in", "refresh_token"}
  GET  /fitness/v1/users/me/dataSources/<source>/datasets/<startNanos>-<endNanos>[?pageToken=]
                            the source's points in that time range, a page at a time
                            ({"point": [...], "nextPageToken"})
  GET  /fitness/v1/users/me/dataSources/<source>/dataPointChanges[?pageToken=]
                            the source's points as changes ({"insertedDataPoint": [...]})
The data calls need "Authorization: Bearer <access token>" with a token this program issued and
that has not expired. Client ids, one-time authorization codes and readings come from the data
file (googlefit_data.json); issued tokens are kept in memory.

Run:  python3 stubs/servers/googlefit_server.py [--port 8092] [--host 127.0.0.1] [--data FILE]
The app reaches it when its preference "epic.mychart.android.library.GOOGLE_API_HOST"
(FlowsheetRowType.PREF_GOOGLE_API_HOST) holds this program's address, e.g. http://127.0.0.1:8092;
without it the app calls https://www.googleapis.com. The data sources served are the ones
FlowsheetRowType names.
"""

import datetime
import json
import secrets
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler

import serve



class Fit:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.clients = {c["clientId"]: c["clientSecret"] for c in data["clients"]}
        self.codes = set(data["authCodes"])
        self.seconds = int(data.get("accessTokenSeconds", 3600))
        self.page_size = int(data.get("pageSize", 20))
        self.sources = data["sources"]
        self.lock = threading.Lock()
        self.refresh_tokens = {}  # refresh token -> client id
        self.access_tokens = {}   # access token -> expiry time

    def client_ok(self, form):
        secret = self.clients.get(form.get("client_id", ""))
        return secret is not None and secrets.compare_digest(secret, form.get("client_secret", ""))

    def issue_access(self):
        token = "ya29." + secrets.token_urlsafe(24)
        with self.lock:
            self.access_tokens[token] = time.time() + self.seconds
        return token

    def token(self, form):
        if not self.client_ok(form):
            return 401, {"error": "invalid_client"}
        grant = form.get("grant_type")
        if grant == "authorization_code":
            with self.lock:
                if form.get("code") not in self.codes:
                    return 400, {"error": "invalid_grant", "error_description": "Bad or used authorization code"}
                self.codes.discard(form["code"])
                refresh = "1//" + secrets.token_urlsafe(24)
                self.refresh_tokens[refresh] = form["client_id"]
            return 200, {"access_token": self.issue_access(), "expires_in": self.seconds, "refresh_token": refresh,
                         "token_type": "Bearer", "scope": "https://www.googleapis.com/auth/fitness.activity.read"}
        if grant == "refresh_token":
            with self.lock:
                owner = self.refresh_tokens.get(form.get("refresh_token", ""))
            if owner != form["client_id"]:
                return 400, {"error": "invalid_grant", "error_description": "Token has been expired or revoked."}
            return 200, {"access_token": self.issue_access(), "expires_in": self.seconds, "token_type": "Bearer"}
        return 400, {"error": "unsupported_grant_type"}

    def authorized(self, header):
        token = (header or "")[len("Bearer "):] if (header or "").startswith("Bearer ") else ""
        with self.lock:
            expires = self.access_tokens.get(token)
        return expires is not None and expires > time.time()

    def points(self, source_id, start_ns=None, end_ns=None):
        source = self.sources.get(source_id)
        if source is None:
            return None
        out = []
        for offset, hhmm, value in source["readings"]:
            d = datetime.date.today() + datetime.timedelta(days=offset)
            end = datetime.datetime.combine(d, datetime.time.fromisoformat(hhmm))
            end_nanos = int(end.timestamp()) * 1000000000
            start_nanos = end_nanos - 60 * 1000000000
            if start_ns is not None and not (start_ns <= end_nanos and start_nanos <= end_ns):
                continue
            out.append({"startTimeNanos": str(start_nanos), "endTimeNanos": str(end_nanos),
                        "dataTypeName": source["dataTypeName"], "originDataSourceId": source_id,
                        "value": [{source["valueType"]: v, "mapVal": []} for v in (value if isinstance(value, list) else [value])]})
        out.sort(key=lambda p: int(p["endTimeNanos"]))
        return out

    def page(self, items, token):
        start = int(token) if token and token.isdigit() else 0
        chunk = items[start:start + self.page_size]
        nxt = start + self.page_size
        return chunk, (str(nxt) if nxt < len(items) else None)


def make_handler(fit):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def _json(self, status, obj):
            data = json.dumps(obj).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            url = urllib.parse.urlsplit(self.path)
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace") \
                if self.headers.get("Content-Length") else self._read_chunked()
            if url.path != "/oauth2/v4/token":
                return self._json(404, {"error": "not_found"})
            self._json(*fit.token(dict(urllib.parse.parse_qsl(body, keep_blank_values=True))))

        def _read_chunked(self):
            # GoogleFitRestClient streams its form body in chunked mode.
            data = b""
            while True:
                size = int(self.rfile.readline().strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data.decode("utf-8", "replace")
                data += self.rfile.read(size)
                self.rfile.readline()

        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            query = dict(urllib.parse.parse_qsl(url.query))
            prefix = "/fitness/v1/users/me/dataSources/"
            if not url.path.startswith(prefix):
                return self._json(404, {"error": {"code": 404, "message": "Not Found"}})
            if not fit.authorized(self.headers.get("Authorization")):
                return self._json(401, {"error": {"code": 401, "message": "Request had invalid authentication credentials."}})
            rest = urllib.parse.unquote(url.path[len(prefix):])
            if "/datasets/" in rest:
                source_id, span = rest.split("/datasets/", 1)
                try:
                    start_ns, end_ns = (int(x) for x in span.split("-", 1))
                except ValueError:
                    return self._json(400, {"error": {"code": 400, "message": "Bad dataset id " + span}})
                points = fit.points(source_id, start_ns, end_ns)
                if points is None:
                    return self._json(404, {"error": {"code": 404, "message": "Unknown data source " + source_id}})
                chunk, nxt = fit.page(points, query.get("pageToken"))
                reply = {"minStartTimeNs": str(start_ns), "maxEndTimeNs": str(end_ns), "dataSourceId": source_id, "point": chunk}
            elif rest.endswith("/dataPointChanges"):
                source_id = rest[:-len("/dataPointChanges")]
                points = fit.points(source_id)
                if points is None:
                    return self._json(404, {"error": {"code": 404, "message": "Unknown data source " + source_id}})
                chunk, nxt = fit.page(points, query.get("pageToken"))
                reply = {"dataSourceId": source_id, "insertedDataPoint": chunk, "deletedDataPoint": []}
            else:
                return self._json(404, {"error": {"code": 404, "message": "Not Found"}})
            if nxt:
                reply["nextPageToken"] = nxt
            self._json(200, reply)

        def log_message(self, fmt, *args):
            sys.stderr.write("googlefit %s\n" % (fmt % args))

    return Handler


def main(argv=None):
    serve.alone("googlefit", __doc__.split("\n")[0], 8092, "googlefit_data.json",
                lambda data: make_handler(Fit(data)), argv)


if __name__ == "__main__":
    main()
