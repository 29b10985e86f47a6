#!/usr/bin/env python3
"""Stand-in for the host app's XML feeds (the health system's "find a doctor / find a location"
web service), for runs and tests on this machine.

It answers what com.pririza.android.web.DataManager (Retrofit, ExampleMobileSvc.aspx),
NovantMobileService and RpcJavaClient send:
  GET  .../ExampleMobileSvc.aspx?postType=searchAll|physicianSearch|physicianDetail|locationSearch|
                                 nearestUrgentCare|waitTime
  POST .../ExampleMobileSvc.aspx            postType=AppFeedback (form fields)
  GET  .../MobileSvc.aspx?specialtylist=y   the specialty list
  POST .../MobileSvc.aspx                   postType=HoldMyPlace (the app's unencoded key=value body)
  GET  .../feed.aspx?typ=availableTimes&waitTimeCode=...   Hold My Place times
  GET  .../getImage.aspx?img=...&tw=...     a PNG placeholder of the requested width
The replies are the <novant><record>... shapes the app's ws.* parsers read, computed from the
data file (feed_data.json): distances from the latitude/longitude sent, filters, paging by start
(1-based) and cnt, sorting. Feedback and held places are kept in memory while the program runs, and
a held place lengthens the facility's wait and fills its time slot.

Run:  python3 stubs/servers/feed_server.py [--port 8090] [--host 127.0.0.1] [--data FILE]
The app reads the feed host from the preference com.pririza.android.FEED_BASE_URL (or the string
pririza_feed_base_url): set it to http://<this machine>:<port>/
"""

import datetime
import json
import math
import struct
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler
from xml.sax.saxutils import escape

import serve

FACILITY_TYPES = ("hospital", "urgentcare", "practice", "pharmacy")
SEARCH_GROUPS = ("physician",) + FACILITY_TYPES


class FeedData:
    """The data file plus what the app has posted since the start."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.facilities = data["facilities"]
        self.doctors = data["doctors"]
        self.colors = data.get("imageColors", {})
        self.schedule_template = data.get("scheduleUrlTemplate", "")
        self.specialty_first = data.get("specialtyListFirst")
        hmp = data.get("holdMyPlace", {})
        self.slot_minutes = int(hmp.get("slotMinutes", 15))
        self.places_per_slot = int(hmp.get("placesPerSlot", 1))
        self.by_id = {f["id"]: f for f in self.facilities}
        # The app asks for a facility's image by the part of its id after "~" (Facility.getImageID).
        self.by_image = {f["id"].split("~")[-1]: f for f in self.facilities}
        self.lock = threading.Lock()
        self.feedback = []
        self.held_places = []  # dicts: facility id, datetime, fields

    # ---- time and wait -------------------------------------------------------------------

    @staticmethod
    def _minutes(hhmm):
        h, m = hhmm.split(":")
        return int(h) * 60 + int(m)

    def is_open(self, fac, now):
        minute = now.hour * 60 + now.minute
        return self._minutes(fac["open"]) <= minute < self._minutes(fac["close"])

    @staticmethod
    def _clock(minutes):
        if minutes >= 24 * 60:
            minutes = 24 * 60 - 1
        return datetime.time(minutes // 60, minutes % 60).strftime("%I:%M %p").lstrip("0")

    def hours_text(self, fac):
        if fac["open"] == fac["close"]:
            return "Closed"
        if fac["open"] == "00:00" and fac["close"] == "24:00":
            return "Open 24 hours"
        return "%s - %s daily" % (self._clock(self._minutes(fac["open"])), self._clock(self._minutes(fac["close"])))

    def held_ahead(self, fac, now):
        """Places held at the facility for now or later today."""
        with self.lock:
            return [p for p in self.held_places if p["facility"] == fac["id"] and p["time"] >= now - datetime.timedelta(minutes=self.slot_minutes)]

    def wait_minutes(self, fac, now):
        if not fac.get("waitTimeCode"):
            return None
        return (int(fac.get("waiting", 0)) + len(self.held_ahead(fac, now))) * int(fac.get("minutesPerPatient", 10))

    def wait_text(self, fac, now):
        minutes = self.wait_minutes(fac, now)
        if minutes is None:
            return ""
        if not self.is_open(fac, now):
            minutes = 0
        return "%d:%02d" % (minutes // 60, minutes % 60)

    def open_slots(self, fac, now):
        """Start times from the next slot to closing time that still have room."""
        step = self.slot_minutes
        start = (now.hour * 60 + now.minute) // step * step + step
        close = self._minutes(fac["close"])
        held = {}
        for p in self.held_ahead(fac, now):
            key = p["time"].hour * 60 + p["time"].minute
            held[key] = held.get(key, 0) + 1
        slots = []
        minute = max(start, self._minutes(fac["open"]))
        while minute < close and minute < 24 * 60:
            if held.get(minute, 0) < self.places_per_slot:
                slots.append(minute)
            minute += step
        return slots


def distance_miles(lat1, lng1, lat2, lng2):
    r = 3958.8
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def to_float(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None


def text_el(name, value):
    """One element. The app's readText unescapes the parser's text once more, so text is escaped
    twice: once as the feed's value, once as XML."""
    value = "" if value is None else str(value)
    return "<%s>%s</%s>" % (name, escape(escape(value)), name)


def record(fields):
    return "<record>" + "".join(text_el(k, v) if not isinstance(v, RawXml) else v for k, v in fields) + "</record>"


class RawXml(str):
    """Already built XML placed inside a record as it is."""


def novant(body):
    return '<?xml version="1.0" encoding="utf-8"?><novant>' + body + "</novant>"


def page(items, params):
    """start is 1-based; cnt is the page size. Missing values give the whole list."""
    start = int(to_float(params.get("start")) or 1)
    count = to_float(params.get("cnt"))
    start = max(start, 1)
    items = items[start - 1:]
    if count is not None and count >= 0:
        items = items[:int(count)]
    return items


class Feeds:
    def __init__(self, data):
        self.d = data

    # ---- helpers ---------------------------------------------------------------------------

    @staticmethod
    def origin(params):
        lat, lng = to_float(params.get("latitude")), to_float(params.get("longitude"))
        return (lat, lng) if lat is not None and lng is not None else None

    @staticmethod
    def dist(origin, item):
        if origin is None:
            return None
        return distance_miles(origin[0], origin[1], item["latitude"], item["longitude"])

    def facility_fields(self, fac, origin, now, with_mi):
        d = self.dist(origin, fac)
        dist = "" if d is None else ("%.1f mi" % d if with_mi else "%.1f" % d)
        closed = fac.get("waitTimeCode") and not self.d.is_open(fac, now)
        return d, [
            ("locationID", fac["id"]),
            ("locationName", fac["name"]),
            ("locationType", fac["type"]),
            ("waitTimeCode", fac.get("waitTimeCode", "")),
            ("primaryOfficeAddressline11" if with_mi else "address", fac["address"]),
            ("city", fac["city"]),
            ("state", fac["state"]),
            ("zip", fac["zip"]),
            ("phone", fac["phone"]),
            ("careNowNumber", fac.get("careNowNumber", "")),
            ("hours", self.d.hours_text(fac)),
            ("whoWeAre", fac.get("whoWeAre", "")),
            ("website", fac.get("website", "")),
            ("waitTime", self.d.wait_text(fac, now)),
            ("waitTimeIsClosed", "1" if closed else "0"),
            ("allowHMP", "1" if fac.get("allowHMP") and self.d.is_open(fac, now) else "0"),
            ("locationImage", fac["id"]),
            ("distance", dist),
            ("latitude", "%.6f" % fac["latitude"]),
            ("longitude", "%.6f" % fac["longitude"]),
        ] + [("specialty%d" % (i + 1), s) for i, s in enumerate(fac.get("specialties", [])[:3])]

    def sorted_facilities(self, facilities, origin, key="distance", now=None):
        if key == "name":
            return sorted(facilities, key=lambda f: f["name"].lower())
        if key == "waittime":
            return sorted(facilities, key=lambda f: (self.d.wait_minutes(f, now) or 0, f["name"].lower()))
        if origin is None:
            return sorted(facilities, key=lambda f: f["name"].lower())
        return sorted(facilities, key=lambda f: self.dist(origin, f))

    def doctor_office(self, doc, origin, location_id=None):
        offices = [self.d.by_id[o] for o in doc["offices"] if o in self.d.by_id]
        if location_id:
            for office in offices:
                if office["id"] == location_id:
                    return office, offices
        if origin is not None:
            return min(offices, key=lambda f: self.dist(origin, f)), offices
        return offices[0], offices

    def doctor_record(self, doc, origin, location_id=None):
        office, offices = self.doctor_office(doc, origin, location_id)
        d = self.dist(origin, office)
        specs = doc["specialties"]
        others = "".join(
            "<otherLocation>" + "".join(text_el(k, v) for k, v in [
                ("locationID", o["id"]), ("locationName", o["name"]), ("fullAddress", o["address"]),
                ("city", o["city"]), ("state", o["state"]), ("zip", o["zip"]), ("phone", o["phone"])])
            + "</otherLocation>" for o in offices if o is not office)
        staff = "".join(text_el("staffLocation", self.d.by_id[h]["name"]) for h in doc["staffAt"] if h in self.d.by_id)
        fields = [
            ("id", doc["id"]),
            ("firstName", doc["firstName"]),
            ("middleName", doc.get("middleName", "")),
            ("lastName", doc["lastName"]),
            ("title", doc.get("title", "")),
            ("category", doc.get("category", "")),
            ("gender", doc.get("gender", "")),
            ("isNMG", "1" if doc.get("employed") else "0"),
            ("specialty", specs[0] if specs else ""),
            ("primarySpecialtyDescription", specs[0] if specs else ""),
            ("add1SpecialtyDesciption", specs[1] if len(specs) > 1 else ""),
            ("add2SpecialtyDesciption", specs[2] if len(specs) > 2 else ""),
            ("locationID", office["id"]),
            ("primaryOfficeGroupName1", office["name"]),
            ("primaryOfficeAddressline11", office["address"]),
            ("city", office["city"]),
            ("state", office["state"]),
            ("zip", office["zip"]),
            ("officePhone", office["phone"]),
            ("website", office.get("website", "")),
            ("distance", "" if d is None else "%.1f" % d),
            ("latitude", "%.6f" % office["latitude"]),
            ("longitude", "%.6f" % office["longitude"]),
            ("image", doc.get("image", "")),
            ("medschool", doc.get("medschool", "")),
            ("residency", doc.get("residency", "")),
            ("otherLocations", RawXml("<otherLocations>" + others + "</otherLocations>")),
            ("staffLocations", RawXml("<staffLocations>" + staff + "</staffLocations>")),
        ]
        # A doctor who can't be booked online has no openScheduleURL element at all: the app takes
        # any value, even an empty one, as bookable.
        if doc.get("onlineScheduling"):
            fields.append(("openScheduleURL", self.d.schedule_template.format(id=doc["id"], office=office["id"])))
        return d, record(fields)

    @staticmethod
    def words(text):
        text = (text or "").replace("+", " ").replace(",", " ").lower()
        return [w for w in text.split() if w]

    def doctor_matches_name(self, doc, words):
        names = [doc["firstName"].lower(), doc.get("middleName", "").lower(), doc["lastName"].lower()]
        return all(any(n.startswith(w) for n in names if n) for w in words)

    # ---- operations -------------------------------------------------------------------------

    def search_all(self, params, now):
        origin = self.origin(params)
        radius = to_float(params.get("radius"))
        words = self.words(params.get("srch"))
        if not words:
            return 400, "srch is required"

        def within(d):
            return radius is None or d is None or d <= radius

        groups = []
        docs = []
        for doc in self.d.doctors:
            hay = " ".join([doc["firstName"], doc["lastName"]] + doc["specialties"]).lower()
            if all(w in hay for w in words):
                d, rec = self.doctor_record(doc, origin)
                if within(d):
                    docs.append((d if d is not None else 0, doc["lastName"], rec))
        if docs:
            docs.sort(key=lambda t: (t[0], t[1]))
            groups.append(("physician", [r for _, _, r in docs]))
        for ftype in FACILITY_TYPES:
            recs = []
            for fac in self.d.facilities:
                if fac["type"] != ftype:
                    continue
                hay = " ".join([fac["name"], fac["city"]] + fac.get("specialties", [])).lower()
                if all(w in hay for w in words):
                    d, fields = self.facility_fields(fac, origin, now, with_mi=False)
                    if within(d):
                        recs.append((d if d is not None else 0, fac["name"], record(fields)))
            if recs:
                recs.sort(key=lambda t: (t[0], t[1]))
                groups.append((ftype, [r for _, _, r in recs]))
        body = "".join("<recordgroup>" + text_el("recordtype", t) + "".join(recs) + "</recordgroup>" for t, recs in groups)
        return 200, novant(body)

    def physician_search(self, params, now):
        origin = self.origin(params)
        words = self.words(params.get("lastname"))
        category = (params.get("category") or "").strip().lower()
        practice = " ".join(self.words(params.get("practice")))
        found = []
        for doc in self.d.doctors:
            if words and not self.doctor_matches_name(doc, words):
                continue
            if category and category not in [s.lower() for s in doc["specialties"]]:
                continue
            if practice and not any(practice in self.d.by_id[o]["name"].lower() for o in doc["offices"]):
                continue
            d, rec = self.doctor_record(doc, origin)
            found.append((d if d is not None else 0, doc["lastName"].lower(), doc["firstName"].lower(), rec))
        found.sort(key=lambda t: t[:3])
        return 200, novant("".join(t[3] for t in page(found, params)))

    def physician_detail(self, params, now):
        ids = [i for i in (params.get("phyIDs") or "").split(",") if i]
        location = params.get("locationID")
        origin = self.origin(params)
        recs = []
        for i in ids:
            for doc in self.d.doctors:
                if doc["id"] == i:
                    recs.append(self.doctor_record(doc, origin, location)[1])
        if not recs:
            return 404, "no physician " + ",".join(ids)
        return 200, novant("".join(recs))

    def facility_feed(self, facilities, params, now, sort="distance"):
        origin = self.origin(params)
        ordered = self.sorted_facilities(facilities, origin, sort, now)
        recs = [record(self.facility_fields(f, origin, now, with_mi=True)[1]) for f in ordered]
        return 200, novant("".join(page(recs, params)))

    def location_search(self, params, now):
        ftype = (params.get("filterType") or "").lower()
        if ftype and ftype != "all" and ftype not in FACILITY_TYPES:
            return 400, "unknown filterType " + ftype
        chosen = [f for f in self.d.facilities if not ftype or ftype == "all" or f["type"] == ftype]
        return self.facility_feed(chosen, params, now)

    def nearest_urgent_care(self, params, now):
        return self.facility_feed([f for f in self.d.facilities if f["type"] == "urgentcare"], params, now)

    def wait_time(self, params, now):
        sort = (params.get("sortType") or "distance").lower()
        if sort not in ("distance", "waittime", "name"):
            return 400, "unknown sortType " + sort
        return self.facility_feed([f for f in self.d.facilities if f.get("waitTimeCode")], params, now, sort)

    def specialty_list(self, params, now):
        names = sorted({s for doc in self.d.doctors for s in doc["specialties"]}, key=str.lower)
        if self.d.specialty_first:
            names.insert(0, self.d.specialty_first)  # the app never searches by entry 0
        return 200, novant("".join(record([("categoryName", n)]) for n in names))

    def available_times(self, params, now):
        code = params.get("waitTimeCode")
        fac = next((f for f in self.d.facilities if f.get("waitTimeCode") and f["waitTimeCode"] == code), None)
        if fac is None:
            return 404, "unknown waitTimeCode"
        if not fac.get("allowHMP"):
            return 200, novant("")
        times = "".join(text_el("time", self.d._clock(m)) for m in self.d.open_slots(fac, now))
        return 200, novant("<availableTimes>" + times + "</availableTimes>")

    def hold_my_place(self, fields, now):
        fac = self.d.by_id.get((fields.get("locationID") or "").split("~")[-1]) or self.d.by_id.get(fields.get("locationID"))
        if fac is None or not fac.get("allowHMP"):
            return 400, "location does not take held places"
        missing = [k for k in ("reservationTime", "firstName", "lastName", "phoneNumber") if not fields.get(k)]
        if missing:
            return 400, "missing " + ", ".join(missing)
        try:
            t = datetime.datetime.strptime(fields["reservationTime"].strip().upper(), "%I:%M %p")
        except ValueError:
            return 400, "bad reservationTime"
        minute = t.hour * 60 + t.minute
        if minute not in self.d.open_slots(fac, now):
            return 409, "that time is no longer available"
        when = now.replace(hour=t.hour, minute=t.minute, second=0, microsecond=0)
        with self.d.lock:
            self.d.held_places.append({"facility": fac["id"], "time": when, "fields": dict(fields)})
            number = len(self.d.held_places)
        return 200, novant(record([("result", "held"), ("confirmation", "HMP%05d" % number),
                                   ("locationName", fac["name"]), ("reservationTime", self.d._clock(minute)),
                                   ("waitTime", self.d.wait_text(fac, now))]))

    def app_feedback(self, fields, now):
        missing = [k for k in ("name", "email", "comments") if not fields.get(k)]
        if missing:
            return 400, "missing " + ", ".join(missing)
        with self.d.lock:
            self.d.feedback.append(dict(fields, received=now.isoformat()))
            number = len(self.d.feedback)
        return 200, novant(record([("result", "received"), ("feedbackID", str(number))]))

    def image(self, params):
        name = params.get("img") or ""
        width = int(to_float(params.get("tw")) or 150)
        width = max(1, min(width, 1024))
        kind = None
        for doc in self.d.doctors:
            if doc.get("image") == name:
                kind = "physician"
        fac = self.d.by_image.get(name)
        if fac is not None:
            kind = fac["type"]
        if kind is None:
            return 404, "text/plain", b"no image " + name.encode()
        return 200, "image/png", solid_png(width, width, self.d.colors.get(kind, "#777777"))


def solid_png(width, height, color):
    r, g, b = (int(color[i:i + 2], 16) for i in (1, 3, 5))
    row = b"\x00" + bytes((r, g, b)) * width
    raw = row * height

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def parse_raw_pairs(body):
    """The Hold My Place body is key=value pairs joined with '&' and not encoded."""
    fields = {}
    for pair in body.split("&"):
        if "=" in pair:
            k, v = pair.split("=", 1)
            fields[k] = v
    return fields


def make_handler(feeds):
    get_ops = {
        "searchall": feeds.search_all,
        "physiciansearch": feeds.physician_search,
        "physiciandetail": feeds.physician_detail,
        "locationsearch": feeds.location_search,
        "nearesturgentcare": feeds.nearest_urgent_care,
        "waittime": feeds.wait_time,
    }

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def _send(self, status, body, ctype="text/xml; charset=utf-8"):
            data = body if isinstance(body, bytes) else body.encode("utf-8")
            if status != 200 and not isinstance(body, bytes):
                ctype = "text/plain; charset=utf-8"
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            page_name = url.path.rstrip("/").rsplit("/", 1)[-1].lower()
            params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
            now = datetime.datetime.now()
            if page_name == "getimage.aspx":
                status, ctype, data = feeds.image(params)
                return self._send(status, data, ctype)
            if page_name == "feed.aspx":
                if params.get("typ") == "availableTimes":
                    return self._send(*feeds.available_times(params, now))
                return self._send(400, "unknown typ")
            if page_name.endswith("mobilesvc.aspx"):
                if params.get("specialtylist", "").lower() == "y":
                    return self._send(*feeds.specialty_list(params, now))
                op = get_ops.get((params.get("postType") or "").lower())
                if op is None:
                    return self._send(400, "unknown postType")
                return self._send(*op(params, now))
            self._send(404, "not found")

        def do_POST(self):
            url = urllib.parse.urlsplit(self.path)
            page_name = url.path.rstrip("/").rsplit("/", 1)[-1].lower()
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8", "replace")
            now = datetime.datetime.now()
            if not page_name.endswith("mobilesvc.aspx"):
                return self._send(404, "not found")
            # The Hold My Place body is sent unencoded (whatever content type the connection adds);
            # the feedback form is URL-encoded.
            fields = parse_raw_pairs(body)
            if fields.get("postType") != "HoldMyPlace":
                fields = dict(urllib.parse.parse_qsl(body, keep_blank_values=True))
            post_type = fields.get("postType")
            if post_type == "AppFeedback":
                return self._send(*feeds.app_feedback(fields, now))
            if post_type == "HoldMyPlace":
                return self._send(*feeds.hold_my_place(fields, now))
            self._send(400, "unknown postType")

        def log_message(self, fmt, *args):
            sys.stderr.write("feed %s\n" % (fmt % args))

    return Handler


def main(argv=None):
    serve.alone("feed", __doc__.split("\n")[0], 8090, "feed_data.json",
                lambda data: make_handler(Feeds(FeedData(data))), argv)


if __name__ == "__main__":
    main()
