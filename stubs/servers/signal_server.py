#!/usr/bin/env python3
"""Stand-in for the proximity SDK's backend (com.aldavio.sdk, SignalInternal's requests), for runs
and tests on this machine.

Every request is a POST of a JSON object that carries "applicationGuid", "deviceId" and, once the
device is registered, its "uuid":
  POST /register   {deviceTypeAlias, secondsFromGmt, sdkVersion}; registers the device of a known
                   application and replies {"uuid"}, the same for the same application and device
  POST /init       {beaconTags: [...]}; the configuration: {"useLocation", "activationRules",
                   "locations"}, the rules of the beacons that carry one of the tags (all rules
                   when no tag is sent) and the geofences of their programs
  POST /events     {events: [...]}; keeps the events (one per "guid") and replies {"received"}
  POST /engaged    {beaconCode, programId, contentId}; keeps the engagement, replies {"engaged"},
                   the device's engagements of that content
  POST /location   {latitude, longitude}; keeps the position, replies {"inside"}, the ids of the
                   application's geofences that hold it
  GET  /devices/<uuid>   what the device sent so far (for a look at a run)
  GET  /cards/<name>     a card page of the data file; a rule field holding "/cards/<name>" is
                   handed out as a full URL on this server
Requests other than /register need the uuid that /register gave the device (401 otherwise).
Applications, beacons with their tags, rules, geofences and card pages come from the data file
(signal_data.json); what devices send is kept in memory.

Run:  python3 stubs/servers/signal_server.py [--port 8093] [--host 127.0.0.1] [--data FILE]
The SDK reaches it when its core preference "sonic.server_url" (Constants.PREF_SERVER_URL, in
"<package>.sonic.prefs.core") holds this program's address, e.g. http://127.0.0.1:8093/; without
it the SDK stays on the device.
"""

import datetime
import json
import math
import sys
import threading
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler

import serve


def millis(day):
    return int(datetime.datetime.fromisoformat(day).replace(tzinfo=datetime.timezone.utc).timestamp() * 1000)


class Backend:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.apps = json.load(f)["applications"]
        self.lock = threading.Lock()
        self.devices = {}  # uuid -> what the device sent

    @staticmethod
    def device_uuid(app, device):
        return str(uuid.uuid5(uuid.NAMESPACE_URL, "signal:%s:%s" % (app, device)))

    def register(self, body):
        app, device = body.get("applicationGuid"), body.get("deviceId")
        if app not in self.apps:
            return 404, {"error": "Unknown application " + str(app)}
        if not device:
            return 400, {"error": "No deviceId"}
        key = self.device_uuid(app, device)
        with self.lock:
            record = self.devices.setdefault(key, {"applicationGuid": app, "deviceId": device, "events": [],
                                                   "engagements": [], "location": None})
            record["registration"] = {k: body.get(k) for k in ("deviceTypeAlias", "secondsFromGmt", "sdkVersion")}
        return 200, {"uuid": key}

    def device(self, body):
        """The device's record, or None when the uuid is not the one /register gave it."""
        app, device = body.get("applicationGuid"), body.get("deviceId")
        if app not in self.apps or body.get("uuid") != self.device_uuid(app, device):
            return None
        with self.lock:
            return self.devices.setdefault(body["uuid"], {"applicationGuid": app, "deviceId": device, "events": [],
                                                          "engagements": [], "location": None})

    def configuration(self, body, base):
        app = self.apps[body["applicationGuid"]]
        tags = set(body.get("beaconTags") or [])
        rules = []
        for rule in app["rules"]:
            if tags and not tags & set(app["beacons"].get(str(rule["beaconCode"]), [])):
                continue
            fields = {k: json.dumps(v) if isinstance(v, list) else
                      base + v if isinstance(v, str) and v.startswith("/cards/") else v
                      for k, v in rule["fields"].items()}
            rules.append({"programId": rule["programId"], "contentId": rule["contentId"],
                          "contentType": rule["contentType"], "beaconCode": rule["beaconCode"],
                          "sequenceNumber": rule["sequenceNumber"], "startDate": millis(rule["startDate"]),
                          "endDate": millis(rule["endDate"]), "createdDate": millis(rule["startDate"]),
                          "fieldsString": json.dumps(fields)})
        programs = {r["programId"] for r in rules}
        locations = [l for l in app["locations"] if l["programId"] in programs]
        return 200, {"useLocation": app["useLocation"], "activationRules": rules, "locations": locations}

    def events(self, record, body):
        with self.lock:
            known = {e.get("guid") for e in record["events"]}
            new = [e for e in body.get("events", []) if e.get("guid") not in known]
            record["events"].extend(new)
        return 200, {"received": len(new)}

    def engaged(self, record, body):
        with self.lock:
            record["engagements"].append({k: body.get(k) for k in ("beaconCode", "programId", "contentId")})
            count = sum(1 for e in record["engagements"] if e["contentId"] == body.get("contentId"))
        return 200, {"engaged": count}

    def location(self, record, body):
        lat, lng = float(body["latitude"]), float(body["longitude"])
        with self.lock:
            record["location"] = {"latitude": lat, "longitude": lng}
        inside = [l["id"] for l in self.apps[record["applicationGuid"]]["locations"]
                  if distance(lat, lng, l["latitude"], l["longitude"]) <= l["radius"]]
        return 200, {"inside": inside}


def distance(lat1, lng1, lat2, lng2):
    """Metres between two points (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def _send(self, status, data, content_type):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def _json(self, status, obj):
            self._send(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

        def do_POST(self):
            path = urllib.parse.urlsplit(self.path).path.rstrip("/")
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            except ValueError:
                return self._json(400, {"error": "Body is not JSON"})
            if path == "/register":
                return self._json(*backend.register(body))
            handlers = {"/init": None, "/events": backend.events, "/engaged": backend.engaged,
                        "/location": backend.location}
            if path not in handlers:
                return self._json(404, {"error": "Unknown request " + path})
            record = backend.device(body)
            if record is None:
                return self._json(401, {"error": "Device not registered"})
            if path == "/init":
                return self._json(*backend.configuration(body, "http://" + self.headers.get("Host", "127.0.0.1")))
            self._json(*handlers[path](record, body))

        def do_GET(self):
            path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
            if path.startswith("/devices/"):
                with backend.lock:
                    record = backend.devices.get(path[len("/devices/"):])
                    reply = json.loads(json.dumps(record)) if record else None
                return self._json(200, reply) if reply else self._json(404, {"error": "Unknown device"})
            for app in backend.apps.values():
                page = app.get("cards", {}).get(path[len("/cards/"):]) if path.startswith("/cards/") else None
                if page is not None:
                    return self._send(200, page.encode("utf-8"), "text/html; charset=utf-8")
            self._json(404, {"error": "Not found"})

        def log_message(self, fmt, *args):
            sys.stderr.write("signal %s\n" % (fmt % args))

    return Handler


def main(argv=None):
    serve.alone("signal", __doc__.split("\n")[0], 8093, "signal_data.json",
                lambda data: make_handler(Backend(data)), argv)


if __name__ == "__main__":
    main()
