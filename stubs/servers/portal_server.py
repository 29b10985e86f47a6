#!/usr/bin/env python3
"""Stand-in for the patient-portal server that the embedded portal library (epic.mychart.android.
library) and its components (com.brivitra.patientengagement) talk to, for runs and tests on this
machine.

It serves, on one port:
  GET  /phonebook/servers.xml        the organization list (WebServer entries) that prelogin reads
                                      through the custom-server setting: the organization and its
                                      affiliates, all on this server
  /MyChart/Authentication/...        the login web page of an affiliate that signs in on the web,
                                      its SAML sign-in (handing the app a one-time token) and logout
  /MyChart/mobile/signup, recoverlogin, passwordreset   the account pages opened before login
  GET  /providers/<id>.png           provider photos
  GET  /MyChart/visitguide/<token>.pdf   a visit guide, by the one-time link of a visits/guide reply
  /MyChart/mobile[_YYYY]/[index/]<action>[/args]
      legacy XML (utilities.ServiceRequest): authenticate (password or device token), patient
      accesses, terms and proxy disclaimer, keepAlive, logout, changePassword, devices (passcode and
      fingerprint login), alerts, custom features and links, appointments (future, past, details,
      confirm, check-in, wait list and offers, visit guide), video visits, messages, test result
      details, medications, personalize, notification preferences, Google Fit link and readings,
      extensible links, campaigns, linked organizations, audit, login tokens;
      JSON (the component core, <Interconnect URL>_20xx/{PatientIndex}/...): to-do, test results,
      care team, Now (hospital stay), its schedule, education, medications, problems and providers,
      provider photos, screenings, share token, two-factor, push details, documents, login tokens
  /MyChart/web/<mode>?t=<token>      the web-mode pages that a login token opens (billing, visits,
                                      messages, medications, family access, ...), with forms that
                                      pay, cancel, send and request refills
Everything is computed from the request and the data file (portal_data.json). Passwords, session
tickets, device tokens, two-factor codes and one-time web tokens are checked; a session of an
expired password may only change it, and one waiting for two-factor may only finish it (the code is
printed on this program's error stream, standing in for the e-mail or text). Paged lists follow the
position or loading tracker that the request sends back. Changes are kept in memory while the
program runs, so a later read shows them.

Run:  python3 stubs/servers/portal_server.py [--port 8091] [--host 127.0.0.1] [--data FILE]
The app reads the organization list from the default-preferences key
wp_preferences_custom_server: set it to http://<this machine>:<port>/phonebook/servers.xml
"""

import base64
import datetime
import html
import json
import re
import secrets
import struct
import sys
import threading
import time
import urllib.parse
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler
from xml.sax.saxutils import escape

import serve

BASE = "/MyChart/mobile"
WEB = "/MyChart/web/"
LOGIN_PAGE = "/MyChart/Authentication/Login"
GUIDE_PATH = "/MyChart/visitguide/"
XSI = "http://www.w3.org/2001/XMLSchema-instance"


class HttpError(Exception):
    def __init__(self, status, message):
        Exception.__init__(self, message)
        self.status = status
        self.message = message


def namespace(year):
    return "urn:Epic-com:MyChartMobile.%d.Services" % year


def el(name, value):
    if value is None:
        return "<%s i:nil=\"true\"/>" % name
    if isinstance(value, bool):
        value = "true" if value else "false"
    return "<%s>%s</%s>" % (name, escape(str(value)), name)


def opt(name, value):
    """The element, or nothing when there is no value."""
    return "" if value is None or value == "" else el(name, value)


def doc(root, year, inner):
    return ('<?xml version="1.0" encoding="utf-8"?><%s xmlns="%s" xmlns:i="%s">%s</%s>'
            % (root, namespace(year), XSI, inner, root))


def local(tag):
    return tag.rsplit("}", 1)[-1]


def parse_body(body):
    """The request's XML as nested dicts keyed by local names (lists for repeated names)."""
    if not body.strip():
        return {}
    try:
        root = ET.fromstring(body)
    except ET.ParseError as e:
        raise HttpError(400, "malformed XML: %s" % e)

    def walk(node):
        children = list(node)
        if not children:
            return node.text or ""
        out = {}
        for c in children:
            key = local(c.tag)
            value = walk(c)
            if key in out:
                if not isinstance(out[key], list):
                    out[key] = [out[key]]
                out[key].append(value)
            else:
                out[key] = value
        return out

    return {local(root.tag): walk(root)}


def first(d, *path):
    for p in path:
        if not isinstance(d, dict):
            return None
        d = d.get(p)
    return d


class Portal:
    """The data file and everything that changes while the program runs."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.org = data["organization"]
        self.accounts = {a["username"].lower(): a for a in data["accounts"]}
        self.patients = data["patients"]
        now = datetime.datetime.now()
        for pat in self.patients.values():
            for a in pat.get("appointments", []):
                if "inMinutes" in a:
                    # A visit set relative to the start, so that a video visit can always be joined.
                    when = now + datetime.timedelta(minutes=a.pop("inMinutes"))
                    a["days"], a["time"] = (when.date() - now.date()).days, when.strftime("%H:%M")
        self.lock = threading.RLock()
        self.sessions = {}      # ticket -> {"account", "expires", "method"}
        self.devices = {}       # (username, device id) -> {"token", "name", "info", "platform", "push"}
        self.web_tokens = {}    # token -> {"account", "patient", "mode", "params", "expires"}
        self.web_logins = {}    # conversation -> {"account", "token", "expires"}: logins made on the login web page
        self.audit = []
        self.todo_state = {}    # patient id -> to-do changes (statuses, viewed changes, settings)
        self.share_tokens = {}  # token -> {"patient", "accessor", "expires"}
        self.trusted = set()    # (username, device id) that passed two-factor and asked to be trusted
        self.appointment_state = {}  # patient id -> confirmed and arrived appointments
        self.personal = {}      # (username, patient index) -> nickname and photo
        self.taken_slots = set()  # earlier slots given to a wait-listed appointment
        self.video_visits = {}  # video visit key -> {"csn", "started", "status"}
        self.preferences = {}   # username -> notification preference id -> enabled options
        self.fit_links = {}     # Google Fit link id -> {"patient", "device", "readings", ...}
        self.guide_tokens = {}  # one-time token of a visit guide link -> {"patient", "expires"}

    # ---- sessions -------------------------------------------------------------------------

    def ticket_minutes(self):
        return int(self.org.get("ticketTimeoutMinutes", 20))

    def new_session(self, account, method, restricted=False):
        """A session of an expired password is restricted to changing it (and logging out)."""
        ticket = secrets.token_hex(16)
        with self.lock:
            self.sessions[ticket] = {"account": account, "method": method, "restricted": restricted,
                                     "expires": time.time() + 60 * self.ticket_minutes()}
        return ticket

    def session(self, headers):
        auth = headers.get("Authorization") or ""
        if not auth.startswith("MyChart "):
            raise HttpError(401, "no session ticket")
        ticket = auth[len("MyChart "):].strip().split("|")[-1]
        with self.lock:
            s = self.sessions.get(ticket)
            if s is None or s["expires"] < time.time():
                self.sessions.pop(ticket, None)
                raise HttpError(401, "session ticket is not valid")
            s["expires"] = time.time() + 60 * self.ticket_minutes()
            s["ticket"] = ticket
            return s

    def two_factor_on(self, account):
        return bool(self.destinations(account)) and account.get("twoFactorOptedIn", True)

    @staticmethod
    def destinations(account):
        tf = account.get("twoFactor") or {}
        return [m for m, k in (("1", "email"), ("2", "phone")) if tf.get(k)]

    def end_session(self, ticket):
        with self.lock:
            return self.sessions.pop(ticket, None) is not None

    def patient_ids(self, account):
        return list(account["patients"])

    @staticmethod
    def self_id(account):
        """The user's own patient id, which names the user in every reply (login and patient list)."""
        return account["patients"][0]

    def provider_known(self, provider_id):
        return any(m["id"] == provider_id for pat in self.patients.values() for m in pat.get("careTeam", [])) \
            or any(m["id"] == provider_id for m in self.org.get("scheduling", {}).get("providers", []))

    def features_of(self, account):
        """The security points of the user and of each patient he sees: the organization's, with
        the account's extra points and without the ones it lacks."""
        return [f for f in self.org["enabledFeatures"] + account.get("extraFeatures", [])
                if f not in account.get("withoutFeatures", [])]

    def patient(self, account, index):
        ids = self.patient_ids(account)
        if index is None:
            index = 0
        if index < 0 or index >= len(ids):
            raise HttpError(403, "no access to patient %s" % index)
        return ids[index], self.patients[ids[index]]

    def terms_state(self, account):
        current = int(self.org.get("termsVersion", 1))
        accepted = int(account.get("acceptedTermsVersion", 0))
        if accepted == 0:
            return "NEWTERMS"
        if accepted < current:
            return "UPDATEDTERMS"
        return "NONE"


def day(days):
    return datetime.date.today() + datetime.timedelta(days=days)


class Legacy:
    """The XML requests of utilities.ServiceRequest, by lower-cased action."""

    def __init__(self, portal):
        self.p = portal
        self.routes = {
            "authenticate": (self.authenticate, False),
            "patientaccesses": (self.patient_accesses, True),
            "termsconditions": (self.terms, True),
            "proxydisclaimer": (self.proxy_disclaimer, True),
            "accepttermsconditions": (self.accept_terms, True),
            "keepalive": (self.keep_alive, True),
            "logout": (self.logout, True),
            "changepassword": (self.change_password, True),
            "adddevice": (self.add_device, False),
            "getdevices": (self.get_devices, True),
            "savedevice": (self.save_device, True),
            "removedevice": (self.remove_device, True),
            "removealldevices": (self.remove_all_devices, True),
            "logaudit": (self.log_audit, True),
            "getmychartlogintoken": (self.login_token_xml, True),
            "alerts": (self.alerts, True),
            "customfeatures": (self.custom_features, True),
            "customlinks": (self.custom_links, True),
            "visits/futureappointments": (self.future_appointments, True),
            "futureappointments": (self.future_appointments, True),
            "visits/pastappointments": (self.past_appointments, True),
            "appointments": (self.appointments_paged, True),
            "encounter": (self.encounter, True),
            "visits/futureappointmentdetails": (self.future_appointment_details, True),
            "visits/pastappointmentdetails": (self.past_appointment_details, True),
            "confirmappointment": (self.confirm_appointment, True),
            "visits/checkinappointment": (self.check_in, True),
            "visits/addappointmenttowaitlist": (self.wait_list, True),
            "visits/respondtooffer": (self.respond_to_offer, True),
            "visits/markoffersasviewed": (self.mark_offers_viewed, True),
            "labs/details": (self.lab_details, True),
            "medications": (self.medications, True),
            "community/getorganizations": (self.community_organizations, True),
            "community/requestrefresh": (self.community_refresh, True),
            "community/getrefreshstatus": (self.community_status, True),
            "visits/guide": (self.visit_guide, True),
            "scheduling/information": (self.scheduling_information, False),
            "scheduling/visittypes": (self.scheduling_visit_types, False),
            "scheduling/providers": (self.scheduling_providers, False),
            "scheduling/slots": (self.scheduling_slots, True),
            "messages/inbox": (self.messages_inbox, True),
            "messages/sent": (self.messages_sent, True),
            "messages/message": (self.message_detail, True),
            "messages/delete": (self.message_delete, True),
            "messages/send": (self.message_send, True),
            "telemedicine/initialize": (self.video_initialize, True),
            "telemedicine/setconnectionstatus": (self.video_status, True),
            "telemedicine/getproviderstatus": (self.video_provider_status, True),
            "preferences/setpatientdisplayname": (self.set_display_name, True),
            "preferences/setmychartpatientphoto": (self.set_photo, True),
            "preferences/removemychartpatientphoto": (self.remove_photo, True),
            "getpatientpreferences": (self.get_preferences, True),
            "setpatientpreferences": (self.set_preferences, True),
            "flowsheets/externalaccount/info": (self.fit_info, True),
            "flowsheets/externalaccount/link": (self.fit_link, True),
            "flowsheets/externalaccount/unlink": (self.fit_unlink, True),
            "flowsheets/addexternalreadings": (self.fit_readings, True),
            "extensibility/getextensiblelink": (self.extensible_link, True),
            "campaigns": (self.campaigns, True),
            "utility/logsecureaudit": (self.log_audit, True),
            "setaffiliatebranding": (self.affiliate_branding, True),
            "scheduling/schedule": (self.scheduling_schedule, True),
        }

    def features(self, year):
        """The server feature bits of each contract year, as the data file sets them."""
        masks = self.p.org.get("availableFeatures", {})
        return "".join(el("Available%sFeatures" % y, int(masks[y])) for y in sorted(masks))

    # ---- login ------------------------------------------------------------------------------

    def authenticate(self, req):
        body = first(req.body, "AuthenticateRequest") or {}
        username = (body.get("Username") or "").strip()
        account = self.p.accounts.get(username.lower())
        year = req.year
        method = 0
        if "DeviceToken" in body:
            device = self.p.devices.get((username.lower(), body.get("DeviceID") or req.headers.get("X-Epic-DeviceID")))
            ok = account is not None and device is not None and secrets.compare_digest(device["token"], body.get("DeviceToken") or "")
            method = 1
        elif account is None and username in self.p.web_logins:
            # The conversation and token that the login web page handed over (SAML login).
            with self.p.lock:
                web_login = self.p.web_logins.pop(username)
            account = web_login["account"]
            ok = web_login["expires"] >= time.time() and secrets.compare_digest(web_login["token"], body.get("Password") or "")
        else:
            ok = account is not None and secrets.compare_digest(account["password"], body.get("Password") or "")
        if not ok:
            return doc("AuthenticateResponse", year, el("Status", "Failed"))
        if not account.get("active", True):
            return doc("AuthenticateResponse", year, el("Status", "LoginInactive"))
        status = "PasswordExpired" if account.get("passwordExpired") and method == 0 else "Success"
        device_id = req.headers.get("X-Epic-DeviceID") or ""
        two_factor = None
        if method == 0 and status == "Success" and self.p.two_factor_on(account) \
                and (account["username"].lower(), device_id) not in self.p.trusted:
            two_factor = 6  # MustChooseDestination: the code is sent once the user picks where
        elif method == 0 and status == "Success" and account.get("twoFactorEnrollment") and not self.p.two_factor_on(account):
            two_factor = 8  # EnrollmentRequired: the user sets two-factor up (or skips it) first
        ticket = self.p.new_session(account, method, restricted=status == "PasswordExpired")
        if two_factor is not None:
            with self.p.lock:
                self.p.sessions[ticket]["twoFactor"] = {"passed": False, "code": None, "misses": 0, "enrollment": two_factor == 8}
        org = self.p.org
        inner = "".join([
            el("Status", status),
            el("TwoFactorStatus", two_factor if two_factor is not None else 2),
            el("TwoFactorAllowedDestinations", ",".join(self.p.destinations(account)) if two_factor is not None else ""),
            el("AllowTrustedDevices", True),
            el("Ticket", ticket),
            el("Method", method),
            el("AccountId", self.p.self_id(account)),
            el("Name", account["name"]),
            el("LegalName", account["name"]),
            el("DisplayName", account.get("displayName", "")),
            el("IsPatient", True),
            el("ShowTerms", self.p.terms_state(account)),
            el("DeviceTimeout", org.get("deviceTimeoutMinutes", 15)),
            el("TicketTimeout", org.get("ticketTimeoutMinutes", 20)),
            el("ReadOnlyServer", False),
            el("AllowRxRefill", True),
            "<EnabledFeatures>" + "".join(el("string", f) for f in self.p.features_of(account)) + "</EnabledFeatures>",
            "<DisabledFeatures>" + "".join(el("string", f) for f in org.get("disabledFeatures", [])) + "</DisabledFeatures>",
            self.features(year),
            "<AllowedHosts>" + el("string", req.host_name) + "</AllowedHosts>",
        ])
        return doc("AuthenticateResponse", year, inner)

    def patient_accesses(self, req):
        account = req.session["account"]
        items = []
        for index, pid in enumerate(self.p.patient_ids(account)):
            pat = self.p.patients[pid]
            adm = pat.get("admission")  # a current hospital stay
            items.append("<PatientAccess>" + "".join([
                el("AccountId", pid),
                el("Name", pat["name"]),
                el("LegalName", pat["name"]),
                el("DisplayName", self.personal(account, index).get("displayName", pat.get("displayName", ""))),
                el("Photo", self.personal(account, index).get("photo", "")),
                el("Status", "Active"),
                el("IsSelfProxy", index == 0),
                el("IsAdmitted", adm is not None),
                opt("NowContextId", adm and str(adm.get("nowContextId", 1))),
                "<EnabledFeatures>" + "".join(el("string", f) for f in self.p.features_of(account)) + "</EnabledFeatures>",
                "<DisabledFeatures>" + "".join(el("string", f) for f in self.p.org.get("disabledFeatures", [])) + "</DisabledFeatures>",
            ]) + "</PatientAccess>")
        return doc("ArrayOfPatientAccess", req.year, "".join(items))

    def terms(self, req):
        return doc("string", req.year, escape(self.p.org["terms"]))

    def proxy_disclaimer(self, req):
        if len(req.session["account"]["patients"]) < 2:
            return doc("string", req.year, "")
        return doc("string", req.year, escape(self.p.org["proxyDisclaimer"]))

    def accept_terms(self, req):
        with self.p.lock:
            req.session["account"]["acceptedTermsVersion"] = int(self.p.org.get("termsVersion", 1))
        return doc("boolean", req.year, "true")

    def keep_alive(self, req):
        return doc("boolean", req.year, "true")

    def keep_audit(self, req):
        """Keeps the audit items a request carries (AuditItem and SecureAuditLog elements, and a
        logout's own record), under the user who sent them."""
        def walk(node):
            if isinstance(node, list):
                for n in node:
                    yield from walk(n)
            elif isinstance(node, dict):
                if "Action" in node or "DefinitionDescriptor" in node:
                    yield node
                for v in node.values():
                    yield from walk(v)

        with self.p.lock:
            for item in walk(req.body):
                entry = {"account": self.p.self_id(req.session["account"]),
                         "what": item.get("Comment") or item.get("DefinitionDescriptor") or item.get("Type"),
                         "time": item.get("TimeStamp") or item.get("ActionDateTime")}
                self.p.audit.append(entry)
                sys.stderr.write("portal audit: %s\n" % json.dumps(entry, sort_keys=True))

    def logout(self, req):
        self.keep_audit(req)
        return doc("boolean", req.year, "true" if self.p.end_session(req.session["ticket"]) else "false")

    def change_password(self, req):
        body = first(req.body, "ChangePasswordRequest") or {}
        account = req.session["account"]
        current, new = body.get("CurrentPassword") or "", body.get("NewPassword") or ""
        ok = secrets.compare_digest(account["password"], current) and len(new) >= 8 and new != current
        if ok:
            with self.p.lock:
                account["password"] = new
                account["passwordExpired"] = False
                # A session that was limited to this change goes on as a full login.
                req.session["restricted"] = False
        return doc("boolean", req.year, "true" if ok else "false")

    # ---- devices (passcode and fingerprint login) --------------------------------------------

    def add_device(self, req):
        body = first(req.body, "AddDeviceRequest") or {}
        account = self.p.accounts.get((body.get("Username") or "").lower())
        if account is None or not secrets.compare_digest(account["password"], body.get("Password") or ""):
            return doc("AddDeviceResponse", req.year, el("Status", "ADD_DEVICE_FAILED"))
        device = body.get("Device") or {}
        device_id = device.get("ID") or req.headers.get("X-Epic-DeviceID") or ""
        if not device_id:
            return doc("AddDeviceResponse", req.year, el("Status", "ADD_DEVICE_FAILED"))
        token = secrets.token_hex(20)
        with self.p.lock:
            self.p.devices[(account["username"].lower(), device_id)] = {
                "token": token, "name": device.get("Name", ""), "info": device.get("Info", ""),
                "platform": device.get("Platform", ""), "push": False, "pushToken": ""}
        return doc("AddDeviceResponse", req.year, el("Status", "ADD_DEVICE_SUCCEEDED") + el("Token", token))

    def own_devices(self, account):
        name = account["username"].lower()
        return [(k[1], v) for k, v in self.p.devices.items() if k[0] == name]

    def get_devices(self, req):
        items = "".join("<Device>" + el("ID", i) + el("Name", d["name"]) + el("Info", d["info"])
                        + el("Token", d["token"]) + el("PushEnabled", d["push"]) + "</Device>"
                        for i, d in self.own_devices(req.session["account"]))
        return doc("GetDevicesResponse", req.year, "<Devices>" + items + "</Devices>")

    def save_device(self, req):
        body = first(req.body, "SaveDeviceRequest") or {}
        device_id = first(body, "Device", "ID") or req.headers.get("X-Epic-DeviceID")
        key = (req.session["account"]["username"].lower(), device_id)
        with self.p.lock:
            d = self.p.devices.get(key)
            if d is None:
                d = {"token": "", "name": first(body, "Device", "Name") or "", "info": first(body, "Device", "Info") or "",
                     "platform": first(body, "Device", "Platform") or ""}
                self.p.devices[key] = d
            d["push"] = (body.get("PushEnabled") or "").lower() == "true"
            d["pushToken"] = body.get("PushToken") or ""
        return doc("boolean", req.year, "true")

    def remove_device(self, req):
        body = first(req.body, "RemoveDeviceRequest") or {}
        key = (req.session["account"]["username"].lower(), body.get("DeviceID"))
        with self.p.lock:
            d = self.p.devices.get(key)
            ok = d is not None and (not body.get("Token") or d["token"] == body.get("Token"))
            if ok:
                del self.p.devices[key]
        return doc("boolean", req.year, "true" if ok else "false")

    def remove_all_devices(self, req):
        with self.p.lock:
            for device_id, _ in self.own_devices(req.session["account"]):
                del self.p.devices[(req.session["account"]["username"].lower(), device_id)]
        return doc("boolean", req.year, "true")

    def log_audit(self, req):
        self.keep_audit(req)
        return doc("boolean", req.year, "true")

    # ---- home: alerts and custom features ---------------------------------------------------

    def alerts(self, req):
        index = req.index if req.index is not None else 0
        pid, pat = self.p.patient(req.session["account"], index)
        today = datetime.date.today()
        counts = []
        unread = [m for m in pat.get("messages", []) if not m["read"] and not m.get("deleted") and not m.get("sent")]
        counts.append((2, len(unread), "messages"))
        new_results = [r for r in pat.get("results", []) if r["days"] >= -7]
        counts.append((1, len(new_results), "results"))
        soon = [a for a in pat.get("appointments", []) if 0 <= a["days"] <= 7 and a["status"] == "Scheduled"]
        counts.append((3, len(soon), "appointments"))
        due = sum(b["amount"] - b["insurancePaid"] - b["patientPaid"] for b in pat.get("bills", []))
        counts.append((10, 1 if due > 0 else 0, "billing"))
        todo = Json(self.p)
        open_tasks = [i for t in todo.all_todos(pid, pat) for i in todo.instances(pid, t, today, today)
                      if i["TaskStatus"]["Number"] == 0]
        counts.append((23, len(open_tasks), "todo"))
        if req.session["account"].get("passwordExpired"):
            counts.append((11, 1, "password"))
        items = "".join("<Alert>" + el("Type", t) + el("Count", n) + el("Key", "%s-%s" % (pid, key)) + el("PatientIndex", index)
                        + el("IsPersistent", False) + el("Priority", rank) + "</Alert>"
                        for rank, (t, n, key) in enumerate(counts) if n > 0)
        return doc("GetAlertsResponse", req.year, "<Alerts>" + items + "</Alerts>")

    def features_xml(self, req, kind, tag):
        items = []
        for f in self.p.org.get(kind, []):
            inner = el("Name", f["name"]) + el("Type", f["type"]) + el("ImageURL", "%s/images/%s.png" % (req.origin, f["id"]))
            if f.get("uri"):
                inner += el("URI", f["uri"])
            if f.get("webMode"):
                inner += el("WebMode", f["webMode"])
            if f.get("details"):
                inner += el("Details", f["details"])
            if f.get("fdiId"):
                inner += el("FdiID", f["fdiId"])
            items.append("<%s>%s</%s>" % (tag, inner, tag))
        return doc("ArrayOf" + tag, req.year, "".join(items))

    def custom_features(self, req):
        platform = req.args[0] if req.args else ""
        if platform.lower() != "android":
            return doc("ArrayOfFeature", req.year, "")
        return self.features_xml(req, "customFeatures", "Feature")

    def custom_links(self, req):
        return self.features_xml(req, "customLinks", "Link")

    # ---- appointments -----------------------------------------------------------------------

    def appointment_state(self, pid):
        with self.p.lock:
            return self.p.appointment_state.setdefault(pid, {"confirmed": set(), "arrived": set(), "waitListed": set(),
                                                             "declined": {}, "viewedOffers": set()})

    @staticmethod
    def dat(a):
        """The visit's day number, which past-visit requests name it by."""
        return str((day(a["days"]) - datetime.date(1840, 12, 31)).days)

    def provider_id(self, pid, name):
        return self.provider_id_of(self.p.patients[pid], name)

    @staticmethod
    def provider_id_of(pat, name):
        for m in pat.get("careTeam", []):
            if m["name"] == name:
                return m["id"]
        return ""

    @staticmethod
    def when(a):
        local = datetime.datetime.combine(day(a["days"]), datetime.time.fromisoformat(a["time"]))
        return local.astimezone(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

    @staticmethod
    def address_xml(loc):
        """A department's address, as lines and as the one line the lists show."""
        if not loc.get("lines"):
            return ""
        last = "%s, %s %s" % (loc["city"], loc["state"], loc["zip"])
        return (el("DisplayAddress", ", ".join(loc["lines"] + [last])) + "<Address><Lines>" + "".join(el("string", x) for x in loc["lines"])
                + "</Lines>" + el("City", loc["city"]) + "<State>" + el("Abbreviation", loc["state"]) + "</State>"
                + el("ZIP", loc["zip"]) + "</Address>")

    def appointment_xml(self, pid, a, tag="Appointment", details=False):
        st = self.appointment_state(pid)
        future = a["days"] >= 0
        confirm = 1 if a["id"] in st["confirmed"] else (0 if future else 2)
        provider_id = self.provider_id(pid, a["provider"])
        loc = self.p.org.get("locations", {}).get(a["department"], {})
        external = next((o for o in self.p.org.get("linkedOrganizations", []) if o["id"] == a.get("organization")), None)
        org = external or {"id": self.p.org["orgId"], "name": self.p.org["name"]}
        inner = [
            el("CSN", a["id"]), el("DAT", self.dat(a)), el("DateTime", self.when(a)),
            el("DurationMinutes", a["minutes"]), el("VisitType", a["type"]), el("VisitCategory", 1),
            "<Provider>" + el("ID", provider_id) + el("Name", a["provider"])
            + el("HasPhotoOnBlob", self.p.provider_known(provider_id)) + "</Provider>",
            "<PrimaryDepartment>" + el("ID", loc.get("id", a["department"])) + el("Name", a["department"]) + self.address_xml(loc)
            + opt("Phone", loc.get("phone")) + opt("Latitude", loc.get("lat")) + opt("Longitude", loc.get("lng"))
            + opt("Radius", loc.get("radius")) + "</PrimaryDepartment>",
            "<orgInfo>" + el("OrganizationID", org["id"]) + el("OrganizationName", org["name"]) + el("IsExternal", external is not None) + "</orgInfo>",
            el("CancelDirectAllowed", future and a["status"] == "Scheduled"),
            el("CancelRequestAllowed", future and a["status"] == "Scheduled"),
            el("ConfirmStatus", confirm), el("IsCanceled", a["status"] == "Canceled"),
            el("ArrivalStatus", 1 if a["id"] in st["arrived"] else 0),
            el("IsTelemedicine", bool(a.get("telemedicine"))),
            el("CanJoinVideoVisit", bool(a.get("telemedicine")) and self.in_video_window(a)),
            el("CanAddToWaitList", future and bool(a.get("canWaitList")) and a["id"] not in st["waitListed"]),
            el("IsOnWaitList", a["id"] in st["waitListed"]),
            opt("VendorID", a.get("vendorId")), opt("FdiID", a.get("fdiId")),
            el("CanReschedule", future and bool(a.get("canReschedule"))), el("HasPVG", future and bool(a.get("visitGuide"))),
            "<AdditionalActions>" + "".join(el("string", x) for x in a.get("links", [])) + "</AdditionalActions>",
        ]
        if a.get("copay"):
            c = a["copay"]
            inner.append("<Copay>" + el("Amount", "%.2f" % c["amount"]) + el("AmountDue", "%.2f" % (0 if c.get("paid") else c["amount"]))
                         + el("AmountPaid", "%.2f" % (c["amount"] if c.get("paid") else 0)) + el("IsPaid", bool(c.get("paid")))
                         + el("IsPayable", future and not c.get("paid")) + "</Copay>")
        if a.get("questionnaires"):
            inner.append("<Questionnaires>" + "".join("<Questionnaire>" + el("Name", q["name"]) + el("IsCompleted", bool(q.get("completed")))
                                                      + "</Questionnaire>" for q in a["questionnaires"]) + "</Questionnaires>")
        if details:
            inner.append(el("PatientInstruction", a.get("instructions", "Please arrive 15 minutes early.")))
            inner.append(el("SurgeryTimeOfDay", a.get("surgeryTimeOfDay", "")))
        return "<%s>%s</%s>" % (tag, "".join(inner), tag)

    def future_appointments(self, req):
        pid, pat = self.p.patient(req.session["account"], req.index)
        appts = sorted([a for a in pat.get("appointments", []) if a["days"] >= 0 and a["status"] == "Scheduled"],
                       key=lambda a: (a["days"], a["time"]))
        entries = "".join(self.wait_list_entry(pid, pat, csn) for csn in sorted(self.appointment_state(pid)["waitListed"]))
        return doc("GetFutureAppointmentsResponse", req.year,
                   "<Appointments>" + "".join(self.appointment_xml(pid, a) for a in appts) + "</Appointments>"
                   "<WaitListEntries>" + entries + "</WaitListEntries>")

    # ---- wait list and offers ---------------------------------------------------------------

    def offer_for(self, pid, pat, a):
        """The earliest open slot of the appointment's department before it, if any is left."""
        st = self.appointment_state(pid)
        for slot in sorted(self.p.org.get("earlierSlots", []), key=lambda x: (x["days"], x["time"])):
            key = "%s|%d|%s" % (slot["department"], slot["days"], slot["time"])
            if slot["department"] == a["department"] and (slot["days"], slot["time"]) < (a["days"], a["time"]) \
                    and slot["days"] >= 0 and key not in self.p.taken_slots and key not in st["declined"].get(a["id"], set()):
                return key, dict(a, days=slot["days"], time=slot["time"])
        return None, None

    def wait_list_entry(self, pid, pat, csn):
        a = next((x for x in pat.get("appointments", []) if x["id"] == csn and x["status"] == "Scheduled"), None)
        if a is None:
            return ""
        key, offered = self.offer_for(pid, pat, a)
        offer = ""
        if offered is not None:
            expires = (datetime.datetime.utcnow() + datetime.timedelta(hours=1)).strftime("%Y-%m-%dT%H:%M:%SZ")
            offer = ("<Offer>" + el("ID", key) + el("Status", "Active") + el("ExpirationDateTime", expires)
                     + self.appointment_xml(pid, offered, tag="OfferedAppointment") + "</Offer>")
        return "<WaitListEntry>" + el("WaitListCSN", csn) + self.appointment_xml(pid, a, tag="WaitListedAppointment") + offer + "</WaitListEntry>"

    def wait_list(self, req):
        body = first(req.body, "AddAppointmentToWaitListRequest") or {}
        pid, a = self.find_appointment(req, csn=body.get("CSN"))
        st = self.appointment_state(pid)
        action = body.get("AddRemove")
        with self.p.lock:
            if action == "1" and a.get("canWaitList") and a["days"] >= 0 and a["status"] == "Scheduled":
                st["waitListed"].add(a["id"])
                ok = True
            elif action == "2" and a["id"] in st["waitListed"]:
                st["waitListed"].discard(a["id"])
                ok = True
            else:
                ok = False
        return doc("AddAppointmentToWaitListResponse", req.year, el("Success", ok))

    def respond_to_offer(self, req):
        body = first(req.body, "RespondToOfferRequest") or {}
        offer_id = first(body, "Offer", "ID") or ""
        pid, a = self.find_appointment(req, csn=first(body, "Offer", "WaitListCSN"))
        _, pat = self.p.patient(req.session["account"], req.index)
        st = self.appointment_state(pid)
        with self.p.lock:
            key, offered = self.offer_for(pid, pat, a) if a["id"] in st["waitListed"] else (None, None)
            if key is None or key != offer_id:
                return doc("RespondToOfferResponse", req.year, el("Status", "Failure") + el("OfferStatus", "Unavailable"))
            if (body.get("IsAccept") or "").lower() == "true":
                self.p.taken_slots.add(key)
                a["days"], a["time"] = offered["days"], offered["time"]
                st["waitListed"].discard(a["id"])
                return doc("RespondToOfferResponse", req.year, el("Status", "Success") + el("OfferStatus", "Accepted")
                           + self.appointment_xml(pid, a))
            st["declined"].setdefault(a["id"], set()).add(key)
            return doc("RespondToOfferResponse", req.year, el("Status", "Success") + el("OfferStatus", "Declined"))

    def mark_offers_viewed(self, req):
        body = first(req.body, "MarkOffersAsViewedRequest") or {}
        pid, _ = self.p.patient(req.session["account"], req.index)
        keys = first(body, "Offers", "OfferKey") or []
        keys = [keys] if not isinstance(keys, list) else keys
        with self.p.lock:
            self.appointment_state(pid)["viewedOffers"].update(json.dumps(k, sort_keys=True) for k in keys)
        return doc("boolean", req.year, "true")

    def visit_guide(self, req):
        """The guide's PDF, and a one-time link to it (GUIDE_PATH), which screens that open it by URL load."""
        pid, pat = self.p.patient(req.session["account"], req.index)
        token = secrets.token_urlsafe(18)
        with self.p.lock:
            self.p.guide_tokens[token] = {"patient": pid, "expires": time.time() + 120}
        return doc("GetPatientVisitGuideResponse", req.year, el("PdfData", base64.b64encode(visit_guide_pdf(pat)).decode("ascii"))
                   + el("PdfUrl", "%s%s%s.pdf" % (req.origin, GUIDE_PATH, token)))

    # ---- scheduling ---------------------------------------------------------------------------
    # Reasons, visit types and providers are the organization's and are asked without a session;
    # the open slots need one.

    def scheduling(self):
        return self.p.org.get("scheduling") or {}

    def reason(self, code):
        """The reason for a visit by its code or its service ID (the slots and booking requests send the latter)."""
        r = next((x for x in self.scheduling().get("reasons", []) if code in (x["code"], x.get("serviceId"))), None)
        if r is None:
            raise HttpError(404, "no reason for visit " + str(code))
        return r

    def scheduling_information(self, req):
        sch = self.scheduling()
        reasons = "".join("<ReasonForVisit>" + el("Code", r["code"]) + el("Name", r["name"]) + el("ServiceID", r.get("serviceId", ""))
                          + "</ReasonForVisit>" for r in sch.get("reasons", []))
        return doc("SchedulingInformation", req.year, "<ReasonsForVisit>" + reasons + "</ReasonsForVisit>"
                   + el("Instructions", sch.get("instructions", "")))

    def scheduling_visit_types(self, req):
        r = self.reason(req.args[0] if req.args else "")
        deps = {d["id"]: d for d in self.scheduling().get("departments", [])}
        provs = [p for p in self.scheduling().get("providers", []) if p["id"] in r.get("providers", [])]
        centers = sorted({deps[d]["center"] for p in provs for d in p["departments"] if d in deps})
        return doc("VisitTypeInformation", req.year, "<VisitTypeIDs>" + "".join(el("string", v) for v in r.get("visitTypes", []))
                   + "</VisitTypeIDs><CenterIDs>" + "".join(el("string", c) for c in centers) + "</CenterIDs>")

    def scheduling_providers(self, req):
        r = self.reason(req.args[0] if req.args else "")
        sch = self.scheduling()
        provs = [p for p in sch.get("providers", []) if p["id"] in r.get("providers", [])]
        used = {d for p in provs for d in p["departments"]}
        deps = [d for d in sch.get("departments", []) if d["id"] in used]
        centers = {c["code"]: c for c in sch.get("centers", [])}
        xml_provs = "".join("<Provider>" + el("ID", p["id"]) + el("Name", p["name"]) + el("Specialty", p.get("specialty", ""))
                            + el("IsPCP", bool(p.get("pcp"))) + "<DepartmentIDs>" + "".join(el("string", d) for d in p["departments"])
                            + "</DepartmentIDs></Provider>" for p in provs)
        xml_deps = "".join("<Department>" + el("ID", d["id"]) + el("Name", d["name"]) + el("Phone", d.get("phone", ""))
                           + "<Center>" + el("Code", d["center"]) + el("Name", centers.get(d["center"], {}).get("name", "")) + "</Center>"
                           + "</Department>" for d in deps)
        xml_centers = "".join("<Category>" + el("Code", c) + el("Name", centers[c]["name"]) + "</Category>"
                              for c in sorted({d["center"] for d in deps}) if c in centers)
        return doc("SchedulingProvidersInformation", req.year, "<Providers>" + xml_provs + "</Providers><Departments>"
                   + xml_deps + "</Departments><Centers>" + xml_centers + "</Centers>")

    def scheduling_slots(self, req):
        body = first(req.body, "SlotsRequest") or {}
        sch = self.scheduling()
        r = self.reason(str(body.get("ReasonForVisitIndex") or ""))
        try:
            first_day = datetime.date.fromisoformat(body.get("StartDate") or "")
            last_day = datetime.date.fromisoformat(body.get("EndDate") or "")
        except ValueError:
            raise HttpError(400, "bad StartDate or EndDate")
        wanted = first(body, "ProviderDepartments", "SlotRequestProvider") or []
        wanted = [wanted] if isinstance(wanted, dict) else wanted
        deps = {d["id"]: d for d in sch.get("departments", [])}
        provs = {p["id"]: p for p in sch.get("providers", []) if p["id"] in r.get("providers", [])}
        step = int(sch.get("slotMinutes", 30))
        # Every visit already on a provider's calendar (any patient) takes its time.
        booked = {(a.get("providerId") or a["provider"], day(a["days"]).isoformat(), a["time"])
                  for pat in self.p.patients.values() for a in pat.get("appointments", []) if a["status"] == "Scheduled"}
        now = datetime.datetime.now()
        slots = []
        for w in wanted:
            prov = provs.get(w.get("ProviderID"))
            if prov is None:
                continue
            dep_ids = first(w, "Departments", "SlotDepartment") or []
            dep_ids = [dep_ids] if isinstance(dep_ids, dict) else dep_ids
            for dep_id in [d.get("ID") for d in dep_ids if isinstance(d, dict)]:
                dep = deps.get(dep_id)
                if dep is None or dep_id not in prov["departments"]:
                    continue
                d = first_day
                while d <= last_day:
                    if d.weekday() < 5:
                        start, end = (datetime.datetime.combine(d, datetime.time.fromisoformat(t)) for t in dep["hours"])
                        t = start
                        while t + datetime.timedelta(minutes=step) <= end:
                            taken = (prov["name"], d.isoformat(), t.strftime("%H:%M")) in booked or \
                                    (prov["id"], d.isoformat(), t.strftime("%H:%M")) in booked
                            if t > now and not taken:
                                slots.append("<Slot>" + el("StartTime", t.strftime("%Y-%m-%dT%H:%M:%S")) + el("Duration", step)
                                             + el("ProviderID", prov["id"]) + el("DepartmentID", dep["id"])
                                             + el("DepartmentName", dep["name"]) + "</Slot>")
                            t += datetime.timedelta(minutes=step)
                    d += datetime.timedelta(days=1)
        return doc("SlotsResponse", req.year, "<Slots>" + "".join(slots) + "</Slots>")

    # ---- results, medications, linked organizations -------------------------------------------

    def lab_details(self, req):
        pid, pat = self.p.patient(req.session["account"], req.index)
        result_id = req.args[0] if req.args else ""
        r = next((x for x in pat.get("results", []) if x["id"] == result_id), None)
        if r is None:
            raise HttpError(404, "no result " + result_id)
        with self.p.lock:
            Json(self.p).state(pid)["viewed"].add(r["id"])
        components = ""
        abnormal = False
        for c in r["components"]:
            high = c["high"] and c["value"].replace(".", "", 1).isdigit() and float(c["value"]) > float(c["high"])
            low = c["low"] and c["value"].replace(".", "", 1).isdigit() and float(c["value"]) < float(c["low"])
            abnormal = abnormal or bool(high or low)
            components += ("<Component>" + el("Name", c["name"]) + el("Value", c["value"]) + el("Units", c["units"])
                           + el("ReferenceRange", "%s-%s" % (c["low"], c["high"]) if c["high"] else "")
                           + el("Flag", "High" if high else ("Low" if low else "")) + el("IsAbnormal", bool(high or low)) + "</Component>")
        inner = (el("Name", r["name"]) + el("ObjectID", r["id"]) + el("DAT", str(-r["days"])) + el("IsAbnormal", abnormal)
                 + el("IsResultTimeNull", True) + el("OrderedBy", r["provider"]) + el("Read", True)
                 + el("ResultDate", day(r["days"]).isoformat()) + el("Status", "Final")
                 + "<Components>" + components + "</Components>" + el("HasScans", False))
        return doc("TestResultDetail", req.year, inner)

    def medications(self, req):
        pid, pat = self.p.patient(req.session["account"], req.index)
        items = "".join("<Medication>" + el("Name", m["name"]) + el("Instructions", m["sig"]) + el("IsDuplicate", False) + "</Medication>"
                        for m in pat.get("medications", []))
        return doc("ArrayOfMedication", req.year, items)

    def community_organizations(self, req):
        # The organization of the data file shares its record with no other organization.
        return doc("ArrayOfOrganizationInfo", req.year, "".join(
            "<OrganizationInfo>" + el("OrganizationID", o["id"]) + el("OrganizationName", o["name"]) + el("IsExternal", True)
            + "</OrganizationInfo>" for o in self.p.org.get("linkedOrganizations", [])))

    def community_refresh(self, req):
        return doc("boolean", req.year, "true")

    def community_status(self, req):
        items = "".join("<CommunityItem>" + el("OrganizationID", o["id"]) + el("OrganizationName", o["name"]) + el("Status", 1)
                        + "</CommunityItem>" for o in self.p.org.get("linkedOrganizations", []))
        return doc("GetCommunityRefreshStatusResponse", req.year, "<Items>" + items + "</Items>")

    # ---- messages ---------------------------------------------------------------------------

    def message_xml(self, m, with_body):
        stamp = datetime.datetime.combine(day(m["days"]), datetime.time.fromisoformat(m.get("time", "09:00")))
        inner = (el("ID", m["id"]) + el("Subject", m["subject"]) + el("From", m["from"]) + el("To", m["to"])
                 + el("Date", stamp.strftime("%Y-%m-%dT%H:%M:%S")) + el("Preview", m["body"][:60]) + el("Read", m["read"]))
        if with_body:
            inner += el("Body", m["body"])
        return "<Message>" + inner + "</Message>"

    def tracker_xml(self, next_item, done):
        """The organization's loading tracker: where its next page starts, and whether it has more."""
        return ("<IncrementalLoadingTracker><Organization>" + el("OrganizationID", self.p.org["orgId"])
                + el("OrganizationName", self.p.org["name"]) + el("IsExternal", False) + "</Organization>"
                + el("NextItemID", "" if done else next_item) + el("Done", done)
                + el("SecondaryNextItemID", "") + el("SecondaryDone", done) + "</IncrementalLoadingTracker>")

    def sent_tracker(self, body, *path):
        """The tracker of this organization that a paged request sends back (None on a first page)."""
        trackers = first(body, *path) or []
        for t in [trackers] if isinstance(trackers, dict) else trackers:
            if isinstance(t, dict) and (t.get("OrganizationID") or first(t, "Organization", "OrganizationID")) == self.p.org["orgId"]:
                return t
        return None

    def message_list(self, req, sent):
        """A page of the folder, from the position the request sends: its PositionInfo, or the
        NextItemID of its loading tracker; a tracker that is done gets no more messages."""
        pid, pat = self.p.patient(req.session["account"], req.index)
        body = first(req.body, "GetMessagesRequest") or {}
        tracker = self.sent_tracker(body, "LoadingTrackers", "IncrementalLoadingTracker")
        position = str((tracker or {}).get("NextItemID") or body.get("PositionInfo") or "0")
        start = int(position) if position.isdigit() else 0
        size = int(self.p.org.get("messagePageSize", 10))
        msgs = sorted([m for m in pat.get("messages", []) if bool(m.get("sent")) == sent and not m.get("deleted")],
                      key=lambda m: (m["days"], m.get("time", "09:00")), reverse=True)
        page = [] if tracker is not None and str(tracker.get("Done")).lower() == "true" else msgs[start:start + size]
        end = start + len(page)
        more = bool(page) and end < len(msgs)
        return doc("GetMessagesResponse", req.year, "<Messages>" + "".join(self.message_xml(m, False) for m in page) + "</Messages>"
                   + el("PositionInfo", str(end)) + el("LoadMore", more)
                   + "<LoadingTrackers>" + self.tracker_xml(str(end), not more) + "</LoadingTrackers>")

    def messages_inbox(self, req):
        return self.message_list(req, False)

    def messages_sent(self, req):
        return self.message_list(req, True)

    def find_message(self, req):
        pid, pat = self.p.patient(req.session["account"], req.index)
        message_id = req.args[0] if req.args else ""
        m = next((x for x in pat.get("messages", []) if x["id"] == message_id and not x.get("deleted")), None)
        if m is None:
            raise HttpError(404, "no message " + message_id)
        return m

    def message_detail(self, req):
        m = self.find_message(req)
        with self.p.lock:
            m["read"] = True
        return doc("GetMessageResponse", req.year, self.message_xml(m, True))

    def message_delete(self, req):
        m = self.find_message(req)
        with self.p.lock:
            m["deleted"] = True
        return doc("boolean", req.year, "true")

    def message_send(self, req):
        body = first(req.body, "SendMessageRequest") or {}
        pid, pat = self.p.patient(req.session["account"], req.index)
        subject, text = (body.get("Subject") or "").strip(), (body.get("Body") or "").strip()
        if not subject or not text:
            raise HttpError(400, "a message needs a subject and a body")
        team = pat.get("careTeam", [])
        if body.get("MessageType") == "CustomerService":
            to = self.p.org["name"] + " Customer Service"
        elif body.get("ProviderID"):
            member = next((m for m in team if m["id"] == body["ProviderID"]), None)
            if member is None:
                raise HttpError(400, "unknown provider " + body["ProviderID"])
            to = member["name"]
        else:
            pcp = next((m for m in team if "primary" in m["role"].lower()), team[0] if team else None)
            if pcp is None:
                raise HttpError(400, "no provider to send medical advice to")
            to = pcp["name"]
        with self.p.lock:
            pat.setdefault("messages", []).append({"id": "M%d" % (8000 + len(pat["messages"])), "days": 0,
                                                   "time": time.strftime("%H:%M"), "from": req.session["account"]["name"],
                                                   "to": to, "subject": subject, "body": text, "read": True, "sent": True})
        return doc("boolean", req.year, "true")

    # ---- video visits -------------------------------------------------------------------------

    @staticmethod
    def in_video_window(a):
        start = datetime.datetime.combine(day(a["days"]), datetime.time.fromisoformat(a["time"]))
        now = datetime.datetime.now()
        return start - datetime.timedelta(minutes=30) <= now <= start + datetime.timedelta(minutes=a["minutes"])

    def video_appointment(self, req, body):
        _, pat = self.p.patient(req.session["account"], req.index)
        for a in pat.get("appointments", []):
            if a.get("telemedicine") and (a["id"] == body.get("CSN") or self.dat(a) == body.get("Dat")):
                return a
        raise HttpError(404, "no video visit %s" % (body.get("CSN") or body.get("Dat")))

    def video_initialize(self, req):
        body = next(iter(req.body.values()), {}) or {}
        a = self.video_appointment(req, body)
        if not self.in_video_window(a):
            return doc("InitializeResponse", req.year, el("Success", False) + el("Error", 1))
        key = "VV-" + secrets.token_hex(8)
        with self.p.lock:
            self.p.video_visits[key] = {"csn": a["id"], "started": None, "status": None}
        return doc("InitializeResponse", req.year, el("Success", True) + el("VideoVisitKey", key) + el("CanWatchCode", False))

    def video_status(self, req):
        body = next(iter(req.body.values()), {}) or {}
        with self.p.lock:
            visit = self.p.video_visits.get(body.get("VideoVisitKey") or "")
            if visit is None:
                return doc("boolean", req.year, "false")
            visit["status"] = body.get("ConnectionStatus") or body.get("StreamingStatus")
            if visit["started"] is None:
                visit["started"] = time.time()
        return doc("boolean", req.year, "true")

    def video_provider_status(self, req):
        body = next(iter(req.body.values()), {}) or {}
        a = self.video_appointment(req, body)
        with self.p.lock:
            started = [v["started"] for v in self.p.video_visits.values() if v["csn"] == a["id"] and v["started"]]
        # The provider joins a set time after the patient connects.
        ready = bool(started) and time.time() - min(started) >= int(a.get("providerJoinsAfterSeconds", 30))
        return doc("GetProviderStatusResponse", req.year, el("IsProviderReady", ready))

    def past_appointments(self, req):
        """A page of past visits, newest first, from the tracker the request sends back (its
        NextItemID is the count already sent); the tracker is done only with the last page."""
        pid, pat = self.p.patient(req.session["account"], req.index)
        body = first(req.body, "GetPastAppointmentsRequest") or {}
        tracker = self.sent_tracker(body, "nextAppointmentMap", "IncrementalLoadingTracker")
        appts = sorted([a for a in pat.get("appointments", []) if a["days"] < 0],
                       key=lambda a: (a["days"], a["time"]), reverse=True)
        position = str((tracker or {}).get("NextItemID") or "0")
        start = int(position) if position.isdigit() else 0
        size = int(self.p.org.get("appointmentPageSize", 10))
        page = [] if tracker is not None and str(tracker.get("Done")).lower() == "true" else appts[start:start + size]
        end = start + len(page)
        return doc("GetPastAppointmentsResponse", req.year,
                   "<Appointments>" + "".join(self.appointment_xml(pid, a) for a in page) + "</Appointments>"
                   "<NextAppointmentMap>" + self.tracker_xml(str(end), not page or end >= len(appts)) + "</NextAppointmentMap>")

    def appointments_paged(self, req):
        """The older paged list: args "past" and the DAT the previous page ended at (or none)."""
        pid, pat = self.p.patient(req.session["account"], req.index)
        kind = req.args[0].lower() if req.args else "past"
        before = req.args[1] if len(req.args) > 1 and req.args[1].isdigit() else None
        size = int(self.p.org.get("appointmentPageSize", 10))
        if kind == "past":
            appts = sorted([a for a in pat.get("appointments", []) if a["days"] < 0], key=lambda a: (a["days"], a["time"]), reverse=True)
            if before is not None:
                appts = [a for a in appts if int(self.dat(a)) < int(before)]
        else:
            appts = sorted([a for a in pat.get("appointments", []) if a["days"] >= 0 and a["status"] == "Scheduled"],
                           key=lambda a: (a["days"], a["time"]))
        page = appts[:size]
        more = el("LoadMoreDAT", self.dat(page[-1])) if len(appts) > size else ""
        return doc("ArrayOfAppointment", req.year, "".join(self.appointment_xml(pid, a) for a in page) + more)

    def encounter(self, req):
        pid, a = self.find_appointment(req, dat=req.args[0] if req.args else None)
        if a["days"] >= 0:
            raise HttpError(404, "visit %s has not happened yet" % a["id"])
        _, pat = self.p.patient(req.session["account"], req.index)
        inner = (el("CSN", a["id"]) + el("DAT", self.dat(a)) + el("DateTime", self.when(a).replace("Z", "+0000"))
                 + el("VisitType", a["type"]) + "<Provider>" + el("ID", self.provider_id(pid, a["provider"])) + el("Name", a["provider"])
                 + "</Provider><ReasonsForVisit>" + el("string", a["reason"]) + "</ReasonsForVisit>")
        return doc("Encounter", req.year, inner)

    def find_appointment(self, req, csn=None, dat=None):
        pid, pat = self.p.patient(req.session["account"], req.index)
        for a in pat.get("appointments", []):
            if (csn and a["id"] == csn) or (dat is not None and self.dat(a) == dat and a["days"] < 0):
                return pid, a
        raise HttpError(404, "no appointment %s" % (csn or dat))

    def future_appointment_details(self, req):
        body = first(req.body, "GetFutureAppointmentDetailsRequest") or {}
        pid, a = self.find_appointment(req, csn=body.get("CSN"))
        return doc("GetFutureAppointmentDetailsResponse", req.year, self.appointment_xml(pid, a, details=True))

    def past_appointment_details(self, req):
        body = first(req.body, "GetPastAppointmentDetailsRequest") or {}
        pid, a = self.find_appointment(req, dat=body.get("DAT"))
        _, pat = self.p.patient(req.session["account"], req.index)
        meds = "".join("<Medication>" + el("Name", m["name"]) + el("Sig", m["sig"]) + "</Medication>" for m in pat.get("medications", []))
        summary = a.get("summary", {})
        vitals = "".join(opt(k, v) for k, v in sorted(summary.get("vitals", {}).items()))
        inner = (self.appointment_xml(pid, a, tag="Appointment") + el("CSN", a["id"]) + el("DAT", self.dat(a))
                 + el("DateTime", self.when(a).replace("Z", "+0000")) + el("VisitType", a["type"])
                 + "<ReasonsForVisit>" + el("string", a["reason"]) + "</ReasonsForVisit>"
                 + "<Diagnoses>" + "".join(el("string", d) for d in summary.get("diagnoses", [])) + "</Diagnoses>"
                 + "<Vitals>" + vitals + "</Vitals>"
                 + "<Medications>" + meds + "</Medications>"
                 + el("PatientInstructions", a.get("instructions", "")) + el("FollowUpInstructions", summary.get("followUp", "")))
        return doc("GetPastAppointmentDetailsResponse", req.year, inner)

    def confirm_appointment(self, req):
        body = first(req.body, "ConfirmAppointmentRequest") or {}
        pid, a = self.find_appointment(req, csn=body.get("Csn"))
        ok = a["days"] >= 0 and a["status"] == "Scheduled"
        if ok:
            with self.p.lock:
                self.appointment_state(pid)["confirmed"].add(a["id"])
        return doc("ConfirmAppointmentResponse", req.year, el("Success", ok))

    def check_in(self, req):
        body = first(req.body, "CheckInAppointmentRequest") or {}
        try:
            req.index = int(body.get("PatientIndex") or 0)
        except ValueError:
            raise HttpError(400, "bad PatientIndex")
        pid, a = self.find_appointment(req, csn=body.get("CSN"))
        minutes_away = (datetime.datetime.combine(day(a["days"]), datetime.time.fromisoformat(a["time"]))
                        - datetime.datetime.now()).total_seconds() / 60
        if a["status"] != "Scheduled" or not -30 <= minutes_away <= 120:
            return doc("CheckInAppointmentResponse", req.year, el("Status", 0)
                       + el("Message", "Check-in opens two hours before the visit.") + el("IsECheckInAllowed", False))
        with self.p.lock:
            self.appointment_state(pid)["arrived"].add(a["id"])
        return doc("CheckInAppointmentResponse", req.year, el("Status", 1)
                   + el("Message", "You are checked in. Please have a seat.") + el("IsECheckInAllowed", False))

    # ---- personalize and notification preferences -------------------------------------------

    def personal(self, account, index):
        """The nickname and photo the user gave one of the patients he may see."""
        self.p.patient(account, index)
        with self.p.lock:
            return self.p.personal.setdefault((account["username"].lower(), index), {})

    def body_index(self, body):
        try:
            return int(body.get("PatientIndex") or 0)
        except ValueError:
            raise HttpError(400, "bad PatientIndex")

    def set_display_name(self, req):
        body = first(req.body, "SetPatientDisplayNameRequest") or {}
        name = (body.get("DisplayName") or "").strip()
        if not name or len(name) > 50:
            return doc("SetPatientDisplayNameResponse", req.year, el("Status", 0))
        self.personal(req.session["account"], self.body_index(body))["displayName"] = name
        return doc("SetPatientDisplayNameResponse", req.year, el("Status", 1))

    def set_photo(self, req):
        body = first(req.body, "SetPatientPhotoRequest") or {}
        data = (first(body, "Photo", "Data") or "").strip()
        try:
            raw = base64.b64decode(data, validate=True) if data else b""
        except ValueError:
            raw = b""
        if not raw.startswith(b"\xff\xd8"):
            return doc("SetPatientPhotoResponse", req.year, el("Status", 0))
        self.personal(req.session["account"], self.body_index(body))["photo"] = data
        return doc("SetPatientPhotoResponse", req.year, el("Status", 1))

    def remove_photo(self, req):
        body = first(req.body, "RemovePatientPhotoRequest") or {}
        personal = self.personal(req.session["account"], self.body_index(body))
        had = personal.pop("photo", None) is not None
        return doc("RemovePatientPhotoResponse", req.year, el("Status", 1 if had else 0))

    def notification_preferences(self, account):
        with self.p.lock:
            saved = self.p.preferences.setdefault(account["username"].lower(), {})
            return [(pref["id"], pref["name"], saved.get(pref["id"], pref["enabled"]))
                    for pref in self.p.org.get("notificationPreferences", [])]

    def get_preferences(self, req):
        prefs = "".join("<Preference>" + el("ID", i) + el("Name", n) + "<EnabledOptions>"
                        + "".join(el("Option", o) for o in enabled) + "</EnabledOptions></Preference>"
                        for i, n, enabled in self.notification_preferences(req.session["account"]))
        options = "".join(el("Option", o) for o in self.p.org.get("notificationOptions", []))
        return doc("GetPatientPreferencesResponse", req.year, "<Preferences>" + prefs + "</Preferences><Options>" + options + "</Options>")

    def set_preferences(self, req):
        body = first(req.body, "SetPatientPreferencesRequest") or {}
        items = body.get("Preference") or []
        if isinstance(items, dict):
            items = [items]
        known = {i for i, _, _ in self.notification_preferences(req.session["account"])}
        allowed = set(self.p.org.get("notificationOptions", []))
        changes = {}
        for item in items:
            options = first(item, "EnabledOptions", "Option") or []
            options = [options] if isinstance(options, str) else list(options)
            if item.get("ID") not in known or not set(options) <= allowed:
                return doc("boolean", req.year, "false")
            changes[item["ID"]] = options
        with self.p.lock:
            self.p.preferences.setdefault(req.session["account"]["username"].lower(), {}).update(changes)
        return doc("boolean", req.year, "true")

    # ---- Google Fit link and readings ---------------------------------------------------------

    def fit_info(self, req):
        body = first(req.body, "GetExternalAccountInfoRequest") or next(iter(req.body.values()), {}) or {}
        pid, _ = self.p.patient(req.session["account"], req.index)
        link = self.p.fit_links.get(body.get("LinkID") or "")
        if not link or link["patient"] != pid:
            return doc("GetExternalAccountInfoResponse", req.year, el("Status", "NOTLINKED"))
        return doc("GetExternalAccountInfoResponse", req.year, el("Status", "SUCCESS") + "<ExternalInfo>"
                   + el("LinkID", link["id"]) + el("DeviceID", link["device"]) + el("DeviceName", link["name"])
                   + el("LinkedInstantUTC", link["linked"]) + "</ExternalInfo>")

    def fit_link(self, req):
        device = first(req.body, "LinkExternalAccountRequest", "Device") or {}
        pid, _ = self.p.patient(req.session["account"], req.index)
        if not device.get("ID"):
            return doc("LinkExternalAccountResponse", req.year, el("Status", "FAILED"))
        link_id = "FIT-" + secrets.token_hex(6)
        with self.p.lock:
            self.p.fit_links[link_id] = {"id": link_id, "patient": pid, "device": device["ID"], "name": device.get("Name", ""),
                                         "linked": device.get("LinkedInstantUTC") or time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                                         "readings": []}
        return doc("LinkExternalAccountResponse", req.year, el("Status", "SUCCESS") + el("LinkID", link_id))

    def fit_unlink(self, req):
        body = next(iter(req.body.values()), {}) or {}
        pid, _ = self.p.patient(req.session["account"], req.index)
        with self.p.lock:
            link = self.p.fit_links.get(body.get("DeviceID") or "")
            ok = link is not None and link["patient"] == pid
            if ok:
                del self.p.fit_links[link["id"]]
        return doc("UnlinkExternalAccountResponse", req.year, el("Status", "SUCCESS" if ok else "NOTLINKED"))

    def fit_readings(self, req):
        body = first(req.body, "AddExternalReadingsRequest") or {}
        link = self.p.fit_links.get(body.get("ExternalLinkID") or "")
        if link is None or link["patient"] not in req.session["account"]["patients"]:
            return doc("AddExternalReadingsResponse", req.year, el("Status", "DISCONNECTED"))
        readings = first(body, "Readings", "NewFlowsheetReading") or []
        readings = [readings] if isinstance(readings, dict) else readings
        added = 0
        with self.p.lock:
            for r in readings:
                if not isinstance(r, dict) or not r.get("InstantTaken"):
                    continue
                link["readings"].append({"row": body.get("RowDataType") or r.get("RowID") or "", "value": r.get("NumericValue") or r.get("StringValue") or "",
                                         "taken": r["InstantTaken"]})
                added += 1
        return doc("AddExternalReadingsResponse", req.year, el("Status", "SUCCESS") + el("ReadingsAdded", added))

    # ---- links, campaigns, branding ---------------------------------------------------------

    def extensible_link(self, req):
        body = next(iter(req.body.values()), {}) or {}
        fdi = body.get("fdiID") or ""
        link = self.p.org.get("fdiLinks", {}).get(fdi)
        if link is None:
            raise HttpError(404, "no link " + fdi)
        pid, pat = self.p.patient(req.session["account"], req.index)
        url = link["url"].format(patient=urllib.parse.quote(pid), org=self.p.org["orgId"])
        return doc("GetExtensibleLinkResponse", req.year, el("Link", url) + el("LinkType", link.get("type", "External"))
                   + el("AllowedHosts", urllib.parse.urlsplit(url).hostname or ""))

    def campaigns(self, req):
        index = req.index if req.index is not None else 0
        pid, pat = self.p.patient(req.session["account"], index)
        items = "".join("<Campaign>" + el("ID", c["id"]) + el("Title", c["title"]) + el("Message", c["message"])
                        + el("ButtonLabel", c["buttonLabel"]) + el("Workflow", c["workflow"]) + "</Campaign>"
                        for c in pat.get("campaigns", []))
        return doc("GetCampaignsResponse", req.year, "<Campaigns>" + items + "</Campaigns>")

    def affiliate_branding(self, req):
        body = first(req.body, "SetAffiliateBrandingWebsiteRequest") or {}
        name = body.get("WebsiteName") or ""
        ok = name in [""] + [o["websiteName"] for o in [self.p.org] + self.p.org.get("affiliates", [])]
        return doc("boolean", req.year, "true" if ok else "false")

    # ---- web-mode pages -------------------------------------------------------------------

    def login_token_xml(self, req):
        body = first(req.body, "GetMyChartLoginTokenRequest") or {}
        params = first(body, "Parameters", "Parameter") or []
        if isinstance(params, dict):
            params = [params]
        params = {p.get("Name", ""): p.get("Value", "") for p in params if isinstance(p, dict)}
        url = issue_web_token(self.p, req, body.get("Mode") or "", params)
        inner = el("RedirectURL", url) + el("IsSSOPost", False) + "<SSOParams/>" + "<AllowedHosts>" + el("string", req.host_name) + "</AllowedHosts>"
        return doc("GetMyChartLoginTokenResponse", req.year, inner)

    # ---- booking ------------------------------------------------------------------------------

    def scheduling_schedule(self, req):
        """Books an open time of scheduling/slots (ScheduleRequest: ReasonForVisitIndex, the reason's
        service ID or code; ProviderID; DepartmentID; StartTime) for the patient of the request's
        index, keeps the new visit with the patient's appointments and answers its CSN."""
        body = first(req.body, "ScheduleRequest") or {}
        sch = self.scheduling()
        r = self.reason(str(body.get("ReasonForVisitIndex") or ""))
        prov = next((x for x in sch.get("providers", []) if x["id"] == body.get("ProviderID")), None)
        dep = next((x for x in sch.get("departments", []) if x["id"] == body.get("DepartmentID")), None)
        if prov is None or dep is None:
            raise HttpError(404, "no provider or department for %s, %s" % (body.get("ProviderID"), body.get("DepartmentID")))
        try:
            start = datetime.datetime.fromisoformat(body.get("StartTime") or "")
        except ValueError:
            raise HttpError(400, "bad StartTime")
        pid, pat = self.p.patient(req.session["account"], req.index)
        # The time must be one that scheduling/slots gives for that day, provider and department.
        probe = Request()
        probe.year = req.year
        probe.body = {"SlotsRequest": {"ReasonForVisitIndex": r["code"], "StartDate": start.date().isoformat(),
                                       "EndDate": start.date().isoformat(), "ProviderDepartments": {"SlotRequestProvider": {
                                           "ProviderID": prov["id"], "Departments": {"SlotDepartment": {"ID": dep["id"]}}}}}}
        with self.p.lock:
            if el("StartTime", start.strftime("%Y-%m-%dT%H:%M:%S")) not in self.scheduling_slots(probe):
                raise HttpError(409, "the time is not open")
            numbers = [int(a["id"][1:]) for x in self.p.patients.values() for a in x.get("appointments", []) if a["id"][1:].isdigit()]
            csn = "E%d" % (max(numbers + [9000]) + 1)
            pat.setdefault("appointments", []).append({
                "id": csn, "days": (start.date() - datetime.date.today()).days, "time": start.strftime("%H:%M"),
                "minutes": int(sch.get("slotMinutes", 30)), "type": r["name"], "provider": prov["name"], "providerId": prov["id"],
                "department": dep["name"], "phone": dep.get("phone", ""), "status": "Scheduled", "reason": r["name"]})
        return doc("ScheduleResponse", req.year, el("CSN", csn))


def issue_web_token(portal, req, mode, params):
    if not mode:
        raise HttpError(400, "Mode is required")
    pid, _ = portal.patient(req.session["account"], req.index)
    req.session["webIndex"] = req.index
    token = secrets.token_urlsafe(18)
    with portal.lock:
        portal.web_tokens[token] = {"account": req.session["account"], "patient": pid, "mode": mode,
                                    "params": params, "expires": time.time() + 120}
    return "%s%s%s?%s" % (req.origin, WEB, urllib.parse.quote(mode), urllib.parse.urlencode({"t": token}))


class Json:
    """The JSON requests of the component core, by lower-cased action (the uriTemplate after the
    patient index)."""

    def __init__(self, portal):
        self.p = portal
        self.routes = {
            "getmychartlogintoken": self.login_token,
            "getmychartlogintokenfornpp": self.login_token,
            "getmycharturl": self.mychart_url,
            # to-do
            "gettodos": self.get_todos,
            "puttaskstatus": self.put_task_status,
            "puttaskinstances": self.put_task_instances,
            "logtaskinstances": self.log_task_instances,
            "gettodochanges": self.get_todo_changes,
            "putviewedtodochange": self.put_viewed_change,
            "getpersonalizedgroups": self.get_groups,
            "putpersonalizedtime": self.put_personalized_time,
            "getnotificationsettings": self.get_notification_settings,
            "putnotificationsettings": self.put_notification_settings,
            "gettimezonelist": self.get_time_zones,
            "putnotificationtimezonesetting": self.put_time_zone,
            "puttimezonealertsetting": self.put_time_zone_alert,
            "getprogressdata": self.get_progress,
            "getpatientcreatedtasks": self.get_patient_tasks,
            "submitpatientcreatedtask": self.submit_patient_task,
            "discontinuepatientcreatedtask": self.discontinue_patient_task,
            # records
            "testresults/list": self.test_results,
            "testlist": self.test_results,
            "clinicalinfo/getproviders": self.providers,
            "clinicalinfo/getencounterspecificproviders": self.encounter_providers,
            "clinicalinfo/getencounterspecificmedications": self.encounter_medications,
            "clinicalinfo/getencounterspecificproblemlist": self.encounter_problems,
            "now/getcurrentcontext": self.now_context,
            "shareeverywhere/getsharetoken": self.share_token,
            "pushnotification/pushnotificationdetails": self.push_details,
            "shared/getproviderblobphoto": self.provider_photo,
            "extensibility/getextensiblelink": self.inline_education_link,
            "clinicalinfo/getencounterspecificproviderbiodetails": self.provider_bio,
            "document/getdocument": self.document,
            "screenings": self.screenings,
            "education/geteducationtitles": self.education_titles,
            "education/updateeducationstatus": self.education_status,
            "encounterschedule/getinpatientschedule": self.inpatient_schedule,
            "encounterschedule/getinpatientappointmenteventdetails": self.event_details,
            "encounterschedule/getinpatientmedadmineventdetails": self.event_details,
            "encounterschedule/getinpatientsurgeryeventdetails": self.event_details,
            "encounterschedule/getinpatienttaskeventdetails": self.event_details,
            "encounterschedule/getinpatientusereventdetails": self.event_details,
            # two-factor
            "twofactorauthentication/getinfo": self.tf_info,
            "twofactorauthentication/sendcode": self.tf_send,
            "auth/twofactor/sendcode": self.tf_send,
            "twofactorauthentication/validatecode": self.tf_validate,
            "auth/twofactor/validatecode": self.tf_validate,
            "twofactorauthentication/verifycontactinfo": self.tf_verify_contact,
            "twofactorauthentication/updateoptinstatus": self.tf_update_opt_in,
        }
        self.two_factor_actions = {k for k, v in self.routes.items() if k.startswith(("twofactor", "auth/twofactor"))}

    # ---- helpers ----------------------------------------------------------------------------

    def patient(self, req):
        return self.p.patient(req.session["account"], req.index)

    def state(self, pid):
        """What the app has changed in this patient's to-do list."""
        with self.p.lock:
            return self.p.todo_state.setdefault(pid, {"status": {}, "viewed": set(), "groups": {}, "created": [],
                                                      "settings": None, "zone": None, "alertZone": True})

    SLOTS = [(1, "Morning", "AM", "08:00"), (2, "Midday", "MID", "12:00"), (4, "Evening", "PM", "18:00"), (5, "Bedtime", "HS", "21:00")]

    def slot_for(self, hhmm):
        minutes = int(hhmm[:2]) * 60 + int(hhmm[3:])
        best = self.SLOTS[0]
        for slot in self.SLOTS:
            if int(slot[3][:2]) * 60 + int(slot[3][3:]) <= minutes:
                best = slot
        return best

    def slot_json(self, slot, pid):
        st = self.state(pid)
        today = datetime.date.today().isoformat()
        personalized = st["groups"].get(str(slot[0]))
        out = {"Number": slot[0], "Title": slot[1], "Abbreviation": slot[2], "DefaultTime": today + "T" + slot[3] + ":00Z"}
        if personalized is not None:
            out["PersonalizedTime"] = today + "T%02d:%02d:00Z" % (personalized // 3600, personalized % 3600 // 60)
        return out

    def instances(self, pid, todo, first_day, last_day):
        """One instance per day and time from the task's start (only on that day for a task that
        occurs once), for the days asked."""
        st = self.state(pid)
        out = []
        start = day(todo.get("days", 0))
        every = int(todo.get("everyDays", 1))
        d = max(first_day, start)
        while d <= last_day:
            if (d - start).days % every == 0 and not (todo.get("once") and d > start):
                for hhmm in todo.get("times", ["09:00"]):
                    instant = "%sT%s:00" % (d.isoformat(), hhmm)
                    status = st["status"].get((todo["id"], instant), 0)
                    slot = self.slot_for(hhmm)
                    out.append({"GroupID": str(slot[0]), "TaskInstant": instant, "IsActionable": d <= datetime.date.today(),
                                "ProgressValue": "", "Bucket": self.slot_json(slot, pid),
                                "TaskStatus": {"Number": status}, "DueTime": instant})
            d += datetime.timedelta(days=1)
        return out

    def task_json(self, pid, todo, first_day, last_day):
        med = {"Medication": {"ProductName": todo["medication"], "Name": todo["medication"], "ShortName": todo["medication"],
                              "MdlName": todo["medication"],
                              "Instructions": todo.get("description", "")}} if "medication" in todo else {}
        return dict(med, **{"TaskID": todo["id"], "DocType": {"Number": int(todo.get("category", 0))}, "Title": todo["name"],
                "TaskDescription": todo.get("description", ""), "FrequencyID": str(todo.get("everyDays", 1)),
                "FrequencyDescription": todo.get("frequency", ""), "StartInstant": day(todo.get("days", 0)).isoformat() + "T00:00:00",
                "Occurrences": len(todo.get("times", ["09:00"])), "IsFlowsheetThresholdTask": False, "FlowsheetRows": [],
                "TaskInstances": self.instances(pid, todo, first_day, last_day)})

    def all_todos(self, pid, pat):
        return list(pat.get("todos", [])) + [t for t in self.state(pid)["created"] if not t.get("discontinued")]

    def time_zone_settings(self, pid):
        st = self.state(pid)
        server_zone = self.p.org.get("timeZone", "UTC")
        return {"NotificationTimeZone": st["zone"] or server_zone, "ServerTimeZone": server_zone,
                "AvailableTimeZones": self.zones(), "AlertWhenTimeZoneDiffers": st["alertZone"]}

    def zones(self):
        return list(self.p.org.get("timeZones", [self.p.org.get("timeZone", "UTC")]))

    # ---- to-do ------------------------------------------------------------------------------

    def get_todos(self, req):
        pid, pat = self.patient(req)
        today = datetime.date.today()
        tasks = [self.task_json(pid, t, today - datetime.timedelta(days=1), today + datetime.timedelta(days=7))
                 for t in self.all_todos(pid, pat)]
        appts = []
        for a in pat.get("appointments", []):
            if a["days"] >= 0 and a["status"] == "Scheduled":
                provider = {"ID": Legacy.provider_id_of(pat, a["provider"]), "Name": a["provider"]}
                appts.append({"CSN": a["id"], "DateTime": Legacy.when(a), "VisitType": {"ID": a["type"], "Name": a["type"]},
                              "PrimaryProvider": provider, "Providers": [provider],
                              "PrimaryDepartment": {"ID": a["department"], "Name": a["department"]},
                              "IsSurgery": False, "IsTelemedicine": False, "IsTimeTBD": False, "IsOnDemand": False,
                              "AreAdditionalStepsRequired": False, "ECheckInStatus": 0, "ComponentAppointments": []})
        return {"Appointments": appts, "HealthAdvisories": [], "UpcomingOrders": [], "Tasks": tasks,
                "TimeZoneSettings": self.time_zone_settings(pid), "IsFromCache": True}

    def known_instance(self, pid, pat, task_id, instant):
        for t in self.all_todos(pid, pat):
            if t["id"] == task_id:
                d = datetime.date.fromisoformat(instant[:10])
                return any(i["TaskInstant"] == instant for i in self.instances(pid, t, d, d))
        return False

    def set_status(self, pid, pat, task_id, instant, status):
        instant = (instant or "")[:19]
        if status not in (0, 1, 5) or not self.known_instance(pid, pat, task_id, instant):
            return False
        with self.p.lock:
            self.state(pid)["status"][(task_id, instant)] = status
        return True

    def put_task_status(self, req):
        pid, pat = self.patient(req)
        body = req.json
        return {"Success": self.set_status(pid, pat, body.get("TaskID"), body.get("TaskInstant"), int(body.get("Status", -1)))}

    def put_task_instances(self, req):
        pid, pat = self.patient(req)
        out = []
        for item in req.json.get("TaskInstances") or []:
            ok = self.set_status(pid, pat, item.get("TaskID"), item.get("TaskInstant"), int(item.get("Status", -1)))
            out.append({"TaskID": item.get("TaskID"), "TaskInstant": item.get("TaskInstant"), "Status": item.get("Status"), "Success": ok})
        return {"TaskInstances": out}

    def log_task_instances(self, req):
        pid, pat = self.patient(req)
        items = req.json.get("TaskInstances") or []
        ok = all(self.known_instance(pid, pat, i.get("TaskID"), (i.get("TaskInstant") or "")[:19]) for i in items)
        if ok:
            with self.p.lock:
                self.p.audit.extend({"patient": pid, "task": i.get("TaskID"), "instant": i.get("TaskInstant"),
                                     "action": i.get("Action")} for i in items)
        return {"Success": ok}

    def changes(self, pid, pat):
        out = []
        for t in self.all_todos(pid, pat):
            if "addedDays" in t:
                change_id = "CH-" + t["id"]
                out.append({"ChangeID": change_id, "ChangeDAT": str(-t["addedDays"]),
                            "ChangeInstant": day(t["addedDays"]).isoformat() + "T09:00:00",
                            "ChangeReason": t.get("addedReason", ""), "IsViewed": change_id in self.state(pid)["viewed"],
                            "TasksAdded": [{"Tasks": [self.task_json(pid, t, datetime.date.today(), datetime.date.today())]}],
                            "MessagesSent": []})
        return out

    def get_todo_changes(self, req):
        pid, pat = self.patient(req)
        days = int(req.json.get("TimeRange") or 30)
        count = int(req.json.get("ChangeCount") or 50)
        recent = [c for c in self.changes(pid, pat) if -int(c["ChangeDAT"]) >= -days]
        recent.sort(key=lambda c: c["ChangeInstant"], reverse=True)
        return {"Changes": recent[:count]}

    def put_viewed_change(self, req):
        pid, pat = self.patient(req)
        change_id = req.json.get("ChangeID")
        ok = any(c["ChangeID"] == change_id for c in self.changes(pid, pat))
        if ok:
            with self.p.lock:
                self.state(pid)["viewed"].add(change_id)
        return {"Success": ok}

    def get_groups(self, req):
        pid, _ = self.patient(req)
        return {"NotificationGroups": [self.slot_json(s, pid) for s in self.SLOTS], "TimeZoneSettings": self.time_zone_settings(pid)}

    def put_personalized_time(self, req):
        pid, _ = self.patient(req)
        group = str(req.json.get("GroupID"))
        seconds = int(req.json.get("PersonalizedTimeInSeconds", -1))
        ok = group in {str(s[0]) for s in self.SLOTS} and 0 <= seconds < 86400
        if ok:
            with self.p.lock:
                self.state(pid)["groups"][group] = seconds
        return {"Success": ok}

    KINDS = ("General", "Medication", "Questionnaire", "Flowsheet", "Education")

    def get_notification_settings(self, req):
        pid, _ = self.patient(req)
        st = self.state(pid)
        cur = st["settings"] or {"receive": True, "digest": False, "digestTime": "13:00:00", "kinds": {k: True for k in self.KINDS}}
        settings = {"IsDailyDigestSupported": True, "CanChangeDailyDigest": True, "ReceiveDailyDigest": cur["digest"],
                    "DailyDigestTimeUTC": cur["digestTime"]}
        for k in self.KINDS:
            settings["Is%sTaskReminderSupported" % k] = True
            settings["CanChange%sTaskReminder" % k] = True
            settings["Receive%sTaskReminders" % k] = cur["kinds"][k]
        return {"ReceiveTaskReminders": cur["receive"], "UseDailyDigest": cur["digest"], "Settings": settings}

    def put_notification_settings(self, req):
        pid, _ = self.patient(req)
        body = req.json
        new = body.get("Setting") or {}
        kinds = {k: bool(new.get("Receive%sTaskReminders" % k, True)) for k in self.KINDS}
        with self.p.lock:
            self.state(pid)["settings"] = {"receive": bool(body.get("ReceiveTaskReminders")), "digest": bool(body.get("UseDailyDigest")),
                                           "digestTime": body.get("DailyDigestTimeUTC") or "", "kinds": kinds}
        return {"Success": True}

    def get_time_zones(self, req):
        self.patient(req)
        return {"TimeZones": self.zones()}

    def put_time_zone(self, req):
        pid, _ = self.patient(req)
        title = req.json.get("TimeZoneTitle")
        ok = title in self.zones()
        if ok:
            with self.p.lock:
                self.state(pid)["zone"] = title
        return {"Success": ok}

    def put_time_zone_alert(self, req):
        pid, _ = self.patient(req)
        with self.p.lock:
            self.state(pid)["alertZone"] = bool(req.json.get("AlertWhenTimeZoneDiffers"))
        return {"Success": True}

    def get_progress(self, req):
        pid, pat = self.patient(req)
        days = max(1, int(req.json.get("Days") or 6))
        try:
            last = datetime.date.fromisoformat((req.json.get("ClientDate") or "")[:10])
        except ValueError:
            last = datetime.date.today()
        first_day = last - datetime.timedelta(days=days)
        by_kind = {}
        for t in self.all_todos(pid, pat):
            for i in self.instances(pid, t, first_day, last):
                kind = int(t.get("category", 0))
                total, done = by_kind.get(kind, (0, 0))
                by_kind[kind] = (total + 1, done + (1 if i["TaskStatus"]["Number"] == 1 else 0))
        if by_kind:
            by_kind[-1] = tuple(map(sum, zip(*by_kind.values())))
        return {"Progress": [{"ContentType": k, "Total": v[0], "Complete": v[1]} for k, v in sorted(by_kind.items())]}

    def get_patient_tasks(self, req):
        """Each task with its schedule and its next time due from now (none once a one-time task is past)."""
        pid, _ = self.patient(req)
        now = datetime.datetime.now().isoformat(timespec="seconds")
        return {"Tasks": [{"TaskID": t["id"], "Title": t["name"], "Description": t.get("description", ""),
                           "Schedule": {"DueTimeInSeconds": int(t["times"][0][:2]) * 3600 + int(t["times"][0][3:]) * 60,
                                        "IntervalDays": t["everyDays"], "IsOneTime": t["once"]},
                           "NextDueDate": next((i["DueTime"] for i in self.instances(pid, t, datetime.date.today(), day(t["everyDays"]))
                                                if i["DueTime"] >= now), None)}
                          for t in self.state(pid)["created"] if not t.get("discontinued")]}

    def submit_patient_task(self, req):
        """Adds the task, or changes the one of its TaskID, at the time and repetition of its
        Schedule, starting today or, once that time has passed, tomorrow."""
        pid, _ = self.patient(req)
        task = req.json.get("Task") or {}
        if not (task.get("Title") or "").strip():
            return {"Success": False}
        schedule = task["Schedule"]
        hhmm = "%02d:%02d" % (schedule["DueTimeInSeconds"] // 3600, schedule["DueTimeInSeconds"] % 3600 // 60)
        every, once = schedule["IntervalDays"], schedule["IsOneTime"]
        with self.p.lock:
            created = self.state(pid)["created"]
            todo = next((t for t in created if t["id"] == task.get("TaskID")), None)
            if todo is None:
                todo = {"id": "PT%03d" % (len(created) + 1), "addedDays": 0, "addedReason": "Added by you"}
                created.append(todo)
            todo.update({"name": task["Title"].strip(), "description": task.get("Description") or "",
                         "days": 0 if hhmm > time.strftime("%H:%M") else 1, "times": [hhmm], "everyDays": every, "once": once,
                         "frequency": "Once" if once else "Every %d days" % every if every > 1 else "Daily"})
        return {"Success": True}

    def discontinue_patient_task(self, req):
        pid, _ = self.patient(req)
        task_id = (req.json.get("Task") or {}).get("TaskID")
        with self.p.lock:
            for t in self.state(pid)["created"]:
                if t["id"] == task_id and not t.get("discontinued"):
                    t["discontinued"] = True
                    return {"Success": True}
        return {"Success": False}

    # ---- records ----------------------------------------------------------------------------

    def org_json(self):
        return {"OrganizationName": self.p.org["name"], "IsExternal": False, "OrganizationID": self.p.org["orgId"]}

    def test_results(self, req):
        pid, pat = self.patient(req)
        results = sorted(pat.get("results", []), key=lambda r: r["days"], reverse=True)
        if req.json.get("NowEncounterCSN"):
            # A hospital stay's results: those since the admission.
            adm = self.check_encounter(req)
            results = [r for r in results if r["days"] >= adm["days"]]
        out = []
        for r in results:
            provider_id = Legacy.provider_id_of(pat, r["provider"])
            abnormal = any(c["high"] and c["value"].replace(".", "", 1).isdigit() and float(c["value"]) > float(c["high"])
                           for c in r["components"])
            preview = "; ".join("%s %s %s" % (c["name"], c["value"], c["units"]) for c in r["components"]).strip()
            out.append({"ResultDate": day(r["days"]).isoformat() + "T00:00:00", "DAT": str(-r["days"]), "ObjectID": r["id"],
                        "Organization": self.org_json(), "Name": r["name"], "PreviewBody": preview, "OrderedBy": r["provider"],
                        "Status": "Final", "PreviewName": r["provider"], "PreviewProviderID": provider_id,
                        "HasPreviewProviderPhotoOnBlob": bool(provider_id),
                        "PreviewProviderPhotoURL": self.photo_url(req, provider_id) if provider_id else "",
                        "IsAbnormal": abnormal, "IsResultTimeNull": True,
                        "HideDetails": False, "Read": r["id"] in self.state(pid)["viewed"]})
        return {"TestList": out, "nextLabMap": [{"Organization": self.org_json(), "NextLink": "", "IsComplete": True}],
                "NextLabLink": "", "ResultVisibility": ""}

    def providers(self, req):
        _, pat = self.patient(req)
        out = []
        for m in pat.get("careTeam", []):
            pcp = "primary" in m["role"].lower()
            out.append({"ObjectID": m["id"], "Name": m["name"], "HasPhotoOnBlob": True, "PhotoURL": self.photo_url(req, m["id"]),
                        "orgInfo": [self.org_json()],
                        "ProviderRoles": [{"Relationship": {"Value": "1" if pcp else "2", "Name": m["role"]},
                                           "PCPType": {"Value": "1", "Name": "General"} if pcp else None,
                                           "Specialty": {"Value": m["specialty"], "Name": m["specialty"]}}],
                        "Specialties": [{"Value": m["specialty"], "Name": m["specialty"]}],
                        "Departments": [{"ID": m["id"] + "-D", "Name": m.get("department", m["specialty"]),
                                         "Specialty": {"Value": m["specialty"], "Name": m["specialty"]}}],
                        "CanMessage": True, "CanRequestAppointment": True, "IsNewSchedulingEnabled": False, "CanDirectSchedule": False})
        return {"Providers": out}

    def admission(self, req):
        _, pat = self.patient(req)
        return pat.get("admission")

    def now_context(self, req):
        adm = self.admission(req)
        if not adm:
            return {"Encounter": None, "OnboardingText": ""}
        features = [{"Name": f.get("name", ""), "Type": "2", "Activity": f["activity"], "ImageURL": ""} for f in adm.get("features", [])]
        return {"Encounter": {"ContactSerialNumber": adm["csn"], "NowContextID": str(adm.get("nowContextId", 1)),
                              "UniqueContactIdentifier": adm["csn"], "StartInstant": day(adm["days"]).isoformat() + "T00:00:00",
                              "DepartmentName": adm["department"], "LocationName": adm["location"], "Features": features,
                              "EncounterReasons": [{"Name": r, "IsPrincipal": i == 0} for i, r in enumerate(adm.get("reasons", []))]},
                "OnboardingText": adm.get("onboardingText", "")}

    def check_encounter(self, req):
        adm = self.admission(req)
        csn = req.json.get("NowEncounterCSN")
        if not adm or (csn and csn != adm["csn"]):
            raise HttpError(404, "no current hospital stay " + str(csn or ""))
        return adm

    def encounter_providers(self, req):
        adm = self.check_encounter(req)
        _, pat = self.patient(req)
        out = []
        for i, m in enumerate(pat.get("careTeam", [])):
            out.append({"ObjectID": m["id"], "Name": m["name"], "HasPhotoOnBlob": True, "PhotoURL": self.photo_url(req, m["id"]),
                        "orgInfo": [self.org_json()], "Roles": [m["role"]], "IsAdmitting": i == 0, "IsAttending": i == 0,
                        "TimeFrame": "1", "StartInstant": day(adm["days"]).isoformat() + "T00:00:00",
                        "IsFeatured": i == 0, "FeaturePriority": i, "IsThereNow": False, "WasAddedViaRTLS": False})
        return {"Providers": out}

    def encounter_medications(self, req):
        _, pat = self.patient(req)
        self.check_encounter(req)
        meds = [{"ID": m["id"], "Name": m["name"], "ShortName": m["name"], "Instructions": m["sig"], "PatientFriendlyName": []}
                for m in pat.get("medications", [])]
        return {"PossibleFilter": False, "Medications": meds, "LinkedMedications": [], "PRNMedications": [], "LinkedPRNMedications": []}

    def encounter_problems(self, req):
        _, pat = self.patient(req)
        self.check_encounter(req)
        return {"Problems": [{"ID": x["id"], "Name": x["name"], "IsPrincipal": i == 0, "IsResolved": False,
                              "HasEducationSource": False} for i, x in enumerate(pat.get("problems", []))]}

    # ---- hospital stay: education and schedule --------------------------------------------------

    @staticmethod
    def education_tree(title):
        """A title with its topics and their points, as (element, id, key, children): keys join
        the ids with "^", the form the app's page parser splits."""
        def node(item, ids, children):
            return item, "-".join(ids), "^".join(ids), children
        return node(title, [title["id"]], [node(topic, [title["id"], topic["id"]],
                                                [node(point, [title["id"], topic["id"], point["id"]], [])
                                                 for point in topic.get("points", [])])
                                           for topic in title.get("topics", [])])

    def education_element(self, pid, tree, assigned=None):
        item, element_id, key, children = tree
        status = self.state(pid).setdefault("education", {}).get(key, item.get("status", "0"))
        kids = [self.education_element(pid, c) for c in children]
        done = status == "3" or (bool(kids) and all(c["IsTitleComplete"] for c in kids))
        out = {"ElementId": element_id, "EncryptedElementId": "E" + element_id, "ElementKey": key,
               "DisplayName": item["name"], "ChildEducationElements": kids,
               "StatusList": [{"Status": status}], "IsTitleComplete": done}
        if assigned is not None:
            out["TitleAssignedAt"] = assigned
        return out

    def education_titles(self, req):
        """Without TitleId, the patient's titles; with it, those titles' topics (the book's chapter)."""
        pid, pat = self.patient(req)
        if req.json.get("NowEncounterCSN"):
            self.check_encounter(req)
        wanted = [t for t in str(req.json.get("TitleId") or "").split(",") if t]
        adm = pat.get("admission") or {}
        titles = [self.education_element(pid, self.education_tree(t), day(t.get("days", adm.get("days", 0))).isoformat() + "T00:00:00")
                  for t in pat.get("education", []) if not wanted or t["id"] in wanted]
        if wanted:
            return {"PatientEducationList": {"ChildEducationElements": [c for t in titles for c in t["ChildEducationElements"]]}}
        return {"PatientEducationList": {"ChildEducationElements": titles}}

    def education_keys(self, pat):
        def keys(tree):
            yield tree[2]
            for c in tree[3]:
                yield from keys(c)
        return {k for t in pat.get("education", []) for k in keys(self.education_tree(t))}

    def education_status(self, req):
        pid, pat = self.patient(req)
        self.check_encounter(req)
        st = self.state(pid).setdefault("education", {})
        keys = self.education_keys(pat)
        for item in req.json.get("Statuses") or []:
            if item.get("TitleKey") not in keys or str(item.get("Status")) not in ("0", "1", "2", "3"):
                raise HttpError(400, "unknown education point %s" % item.get("TitleKey"))
        with self.p.lock:
            for item in req.json.get("Statuses") or []:
                st[item["TitleKey"]] = str(item["Status"])
        return {}

    @staticmethod
    def event_when(adm, e):
        return datetime.datetime.combine(day(adm["days"] + e["day"]), datetime.time.fromisoformat(e["time"]))

    @staticmethod
    def parse_instant(value):
        if not value:
            return None
        value = str(value).replace("Z", "+00:00")
        try:
            moment = datetime.datetime.fromisoformat(value)
        except ValueError:
            return None
        return moment.astimezone().replace(tzinfo=None) if moment.tzinfo else moment

    def inpatient_schedule(self, req):
        adm = self.check_encounter(req)
        start, end = self.parse_instant(req.json.get("Start")), self.parse_instant(req.json.get("End"))
        events = []
        for e in adm.get("schedule", []):
            when = self.event_when(adm, e)
            if (start is None or when >= start) and (end is None or when <= end):
                events.append({"EventId": e["id"], "DisplayName": e["name"], "Type": str(e["type"]), "Precision": "1",
                               "StartInstant": when.strftime("%Y-%m-%dT%H:%M:%S"),
                               "EndInstant": (when + datetime.timedelta(minutes=e.get("minutes", 30))).strftime("%Y-%m-%dT%H:%M:%S")})
        events.sort(key=lambda e: e["StartInstant"])
        return {"Schedule": {"Events": events}}

    def event_details(self, req):
        adm = self.check_encounter(req)
        e = next((x for x in adm.get("schedule", []) if x["id"] == req.json.get("EventID")), None)
        if e is None:
            raise HttpError(404, "no event %s" % req.json.get("EventID"))
        when = self.event_when(adm, e).strftime("%Y-%m-%dT%H:%M:%S")
        done = self.event_when(adm, e) < datetime.datetime.now()
        provider_id = e.get("providerId", "")
        provider = {"Name": e.get("provider", ""), "ProviderID": provider_id, "orgInfo": [self.org_json()],
                    "HasPhotoOnBlob": self.p.provider_known(provider_id), "PhotoURL": self.photo_url(req, provider_id) if provider_id else ""}
        if e["type"] == 2:
            details = {"Medications": [{"Name": e["name"], "AdminStatus": "1" if done else "4", "InstantDue": when,
                                        "InstantTaken": when if done else None, "ActionName": "Given" if done else None,
                                        "Dose": e.get("dose", ""), "DoseUnit": e.get("doseUnit", ""), "Route": e.get("route", ""),
                                        "Frequency": e.get("frequency", ""), "OrderID": e["id"], "HasEducationSource": False,
                                        "OrderingProvider": provider, "AdministeringProvider": provider}],
                       "LinkedMedications": []}
        elif e["type"] == 3:
            details = {"Comments": e.get("instructions", ""), "Status": "1" if done else "0", "Frequency": e.get("frequency", ""),
                       "IsComplete": done, "CompletedInstant": when if done else None, "CompletedByProvider": provider if done else None}
        elif e["type"] == 1:
            details = {"Comments": e.get("instructions", ""), "InstructionsPlainText": e.get("instructions", "")}
        else:
            details = {"InstructionsPlainText": e.get("instructions", ""), "InstructionsHTML": html.escape(e.get("instructions", "")),
                       "Procedures": [{"Name": e["name"], "ProcedureID": e["id"], "HasEducationSource": False}],
                       "Providers": [provider], "VisitTypeNames": [e["name"]]}
        return {"EventDetails": details}

    def inline_education_link(self, req):
        pid, pat = self.patient(req)
        link = self.p.org.get("inlineEducationLink")
        if not link or not pat.get("education"):
            raise HttpError(404, "no education for this patient")
        url = link["url"].format(patient=urllib.parse.quote(pid), org=self.p.org["orgId"])
        return {"Url": url, "LaunchMode": link.get("launchMode", "External"), "whitelistedDomains": [urllib.parse.urlsplit(url).hostname]}

    def provider_bio(self, req):
        adm = self.check_encounter(req)
        _, pat = self.patient(req)
        m = next((x for x in pat.get("careTeam", []) if x["id"] == req.json.get("ProviderID")), None)
        if m is None:
            raise HttpError(404, "no provider %s" % req.json.get("ProviderID"))
        return {"Provider": {"ObjectID": m["id"], "Name": m["name"], "HasPhotoOnBlob": True, "PhotoURL": self.photo_url(req, m["id"]),
                             "orgInfo": [self.org_json()], "Roles": [m["role"]], "TimeFrame": "1",
                             "StartInstant": day(adm["days"]).isoformat() + "T00:00:00",
                             "AboutMeStatement": m.get("about", ""), "RoleDescription": m["role"],
                             "AboutMeQuestions": [{"Question": q, "Answer": a} for q, a in m.get("questions", [])]}}

    def screenings(self, req):
        _, pat = self.patient(req)
        kinds = {"tb": 1, "immunizations": 2}
        out = []
        for x in pat.get("screenings", []):
            last = max((r["days"] for r in x.get("records", [])), default=None)
            out.append({"Type": kinds.get(x["kind"], 0), "Name": x["name"],
                        "LastDate": day(last).isoformat() + "T00:00:00" if last is not None else None})
        return {"Screenings": out}

    def document(self, req):
        _, pat = self.patient(req)
        dcs = req.json.get("DcsId")
        d = next((x for x in pat.get("documents", []) if x["dcsId"] == dcs), None)
        if d is None:
            raise HttpError(404, "no document %s" % dcs)
        data = text_pdf(d["title"], d["text"])
        signed = [b - 256 if b > 127 else b for b in data]
        return {"Document": {"FileExtension": "pdf", "Label": d["title"], "Data": signed, "DcsId": dcs}}

    def share_token(self, req):
        pid, _ = self.patient(req)
        name = (req.json.get("AccessorName") or "").strip()
        if not name:
            raise HttpError(400, "AccessorName is required")
        token = "%04d-%04d-%04d" % (secrets.randbelow(10000), secrets.randbelow(10000), secrets.randbelow(10000))
        expires = datetime.datetime.utcnow() + datetime.timedelta(hours=1)
        with self.p.lock:
            self.p.share_tokens[token] = {"patient": pid, "accessor": name, "expires": expires}
        return {"ShareEverywhereToken": token, "Expiration": expires.strftime("%Y-%m-%dT%H:%M:%SZ")}

    def push_details(self, req):
        """The push's deep link: its mode, the organization, the patient (wprid) and the item."""
        note_id = req.json.get("PushNotificationID") or ""
        account = req.session["account"]
        for pid in account["patients"]:
            for alert in self.p.patients[pid].get("alerts", []):
                if alert["id"] == note_id:
                    query = urllib.parse.urlencode({"orgid": self.p.org["orgId"], "wprid": pid, "id": alert.get("ref", "")})
                    return {"Details": {"DeepLinkURL": "epichttp://%s?%s" % (alert["mode"], query)}}
        raise HttpError(404, "unknown notification " + note_id)

    def provider_photo(self, req):
        self.patient(req)
        provider = str(req.json.get("SerID") or "")
        if not self.p.provider_known(provider):
            raise HttpError(404, "no photo on file for provider " + provider)
        return {"ProviderPhotoBase64": base64.b64encode(provider_png(provider)).decode("ascii")}

    def photo_url(self, req, provider_id):
        return "%s/providers/%s.png" % (req.origin, urllib.parse.quote(provider_id))

    # ---- two-factor -------------------------------------------------------------------------

    @staticmethod
    def mask(value, keep):
        return "*" * max(0, len(value) - keep) + value[-keep:] if value else ""

    def tf_info(self, req):
        account = req.session["account"]
        tf = account.get("twoFactor") or {}
        methods = [int(m) for m in self.p.destinations(account)]
        return {"UserDeliveryMethods": [str(m) for m in methods], "SystemDeliveryMethods": ["1", "2"],
                "Email": self.mask(tf.get("email", ""), 12), "Phone": self.mask(tf.get("phone", ""), 4),
                "CanTrustDevice": True, "AllowOptIn": True, "IsOptedIn": self.p.two_factor_on(account)}

    def tf_send(self, req):
        account = req.session["account"]
        tf = req.session.get("twoFactor")
        destination = str(req.json.get("Destination") or "")
        if tf is None:
            tf = req.session["twoFactor"] = {"passed": False, "code": None, "misses": 0}
        if destination not in self.p.destinations(account):
            return {"SendCodeStatus": "0"}
        code = "%06d" % secrets.randbelow(1000000)
        tf.update(code=code, expires=time.time() + 600, misses=0)
        where = (account.get("twoFactor") or {}).get("email" if destination == "1" else "phone")
        # Stands in for the e-mail or text message.
        sys.stderr.write("portal two-factor code for %s to %s: %s\n" % (account["username"], where, code))
        return {"SendCodeStatus": "1"}

    def tf_validate(self, req):
        account = req.session["account"]
        tf = req.session.get("twoFactor")
        if not tf or not tf.get("code"):
            return {"ValidateCodeStatus": "0"}
        if tf["expires"] < time.time():
            return {"ValidateCodeStatus": "3"}
        if not secrets.compare_digest(tf["code"], str(req.json.get("Code") or "")):
            tf["misses"] += 1
            if tf["misses"] >= 5:
                self.p.end_session(req.session["ticket"])
                return {"ValidateCodeStatus": "5"}
            return {"ValidateCodeStatus": "2"}
        tf.update(passed=True, code=None, verified=True)
        if tf.get("enrollment"):
            # The app posts no status update after an enrollment: two-factor is on once its code is validated.
            with self.p.lock:
                account["twoFactorOptedIn"] = tf.pop("optIn", True)
        if req.json.get("TrustThisDevice"):
            device = (req.json.get("Device") or {}).get("ID") or req.headers.get("X-Epic-DeviceID") or ""
            if device:
                with self.p.lock:
                    self.p.trusted.add((account["username"].lower(), device))
        return {"ValidateCodeStatus": "1"}

    def tf_verify_contact(self, req):
        """The first step of turning two-factor on or off (password and, with AddressChange, new
        contacts) and of the enrollment at login (contacts only). Blank contacts keep those on file."""
        account = req.session["account"]
        body = req.json
        enrolling = bool(body.get("IsForEnrollment")) and bool((req.session.get("twoFactor") or {}).get("enrollment"))
        if not enrolling and not secrets.compare_digest(account["password"], str(body.get("Password") or "")):
            return {"Success": False, "PasswordVerified": False, "PhoneInvalid": False, "EmailInvalid": False, "MustLogout": False}
        on_file = account.get("twoFactor") or {}
        email = (body.get("Email") or "").strip() or on_file.get("email", "")
        phone = re.sub(r"\D", "", body.get("Phone") or "") or on_file.get("phone", "")
        email_bad = bool(email) and not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email)
        phone_bad = bool(phone) and len(phone) != 10
        turning_off = not enrolling and self.p.two_factor_on(account)
        ok = (turning_off or email or phone) and not email_bad and not phone_bad
        if ok:
            with self.p.lock:
                account["twoFactor"] = {"email": email, "phone": phone}
                # What the status update (an enrollment: the code's validation) stores once the code is entered.
                tf = req.session.setdefault("twoFactor", {"passed": True, "code": None, "misses": 0})
                tf.update(optIn=not turning_off, verified=False)
        return {"Success": bool(ok), "PasswordVerified": True, "PhoneInvalid": phone_bad, "EmailInvalid": email_bad, "MustLogout": False}

    def tf_update_opt_in(self, req):
        """Stores the opt-in that the user's workflow reached: the new status once its code was
        entered; an enrollment skipped without a code leaves two-factor off and lets the login go on
        (a finished enrollment was stored when its code was validated)."""
        account = req.session["account"]
        tf = req.session.get("twoFactor") or {}
        with self.p.lock:
            if tf.get("verified") and "optIn" in tf:
                account["twoFactorOptedIn"] = tf.pop("optIn")
            if tf.get("enrollment"):
                tf["passed"] = True
        return {"IsOptedIn": self.p.two_factor_on(account)}

    # ---- web pages --------------------------------------------------------------------------

    def login_token(self, req):
        body = req.json or {}
        params = {p.get("Name", ""): p.get("Value", "") for p in body.get("Parameters") or [] if isinstance(p, dict)}
        url = issue_web_token(self.p, req, body.get("Mode") or "", params)
        return {"RedirectURL": url, "IsSSOPost": False, "SSOParams": [], "AllowedHosts": [req.host_name]}

    def mychart_url(self, req):
        """GetMyChartUrl names no patient: the web session holds the one of the last login token."""
        req.index = req.session.get("webIndex")
        return self.login_token(req)


# ---- web pages ----------------------------------------------------------------------------

def money(x):
    return "$%.2f" % x


class WebPages:
    """The web-mode pages. The one-time token of a login-token reply opens a page and starts a web
    session (a cookie) for that account and patient; the forms on the pages post back within it."""

    COOKIE = "portal_web"

    def __init__(self, portal):
        self.p = portal
        self.sessions = {}  # cookie value -> {"account", "patient", "expires", "form"}

    def open(self, mode, token):
        with self.p.lock:
            t = self.p.web_tokens.pop(token, None)
        if t is None or t["expires"] < time.time() or t["mode"].lower() != mode.lower():
            raise HttpError(403, "This link has expired. Go back and open the page again.")
        cookie = secrets.token_urlsafe(18)
        with self.p.lock:
            self.sessions[cookie] = {"account": t["account"], "patient": t["patient"], "params": t["params"],
                                     "form": secrets.token_urlsafe(12), "expires": time.time() + 60 * self.p.ticket_minutes()}
        return cookie, self.render(self.sessions[cookie], mode)

    def session(self, headers):
        jar = cookies(headers)
        with self.p.lock:
            s = self.sessions.get(jar.get(self.COOKIE, ""))
            if s is None or s["expires"] < time.time():
                raise HttpError(403, "The page session has ended. Go back and open the page again.")
            s["expires"] = time.time() + 60 * self.p.ticket_minutes()
            return s

    def show(self, headers, mode):
        return self.render(self.session(headers), mode)

    def post(self, headers, mode, action, form):
        """Carries out a form and returns the page to show next."""
        s = self.session(headers)
        if not secrets.compare_digest(form.get("form", ""), s["form"]):
            raise HttpError(403, "This form has expired. Reload the page.")
        pat = self.p.patients[s["patient"]]
        with self.p.lock:
            if action == "send":
                to, subject, body = form.get("to", ""), form.get("subject", "").strip(), form.get("body", "").strip()
                if to not in [m["name"] for m in pat.get("careTeam", [])] or not subject or not body:
                    raise HttpError(400, "Choose a provider and fill in the subject and the message.")
                pat.setdefault("messages", []).append({"id": "M%d" % (8000 + len(pat["messages"])), "days": 0,
                                                       "time": time.strftime("%H:%M"), "from": s["account"]["name"], "to": to, "subject": subject,
                                                       "body": body, "read": True, "sent": True})
            elif action == "cancel":
                appt = next((a for a in pat.get("appointments", []) if a["id"] == form.get("csn")), None)
                if appt is None or appt["days"] < 0 or appt["status"] != "Scheduled":
                    raise HttpError(400, "That visit cannot be canceled.")
                appt["status"] = "Canceled"
            elif action == "refill":
                med = next((x for x in pat.get("medications", []) if x["id"] == form.get("rx")), None)
                if med is None or med["refillsLeft"] <= 0:
                    raise HttpError(400, "That medication has no refills left.")
                med["refillsLeft"] -= 1
                med["refillRequested"] = datetime.date.today().isoformat()
            elif action == "pay":
                bill = next((b for b in pat.get("bills", []) if b["id"] == form.get("bill")), None)
                try:
                    amount = round(float(form.get("amount", "")), 2)
                except ValueError:
                    amount = 0
                owed = 0 if bill is None else round(bill["amount"] - bill["insurancePaid"] - bill["patientPaid"], 2)
                if bill is None or not 0 < amount <= owed:
                    raise HttpError(400, "Enter an amount up to what you owe.")
                bill["patientPaid"] = round(bill["patientPaid"] + amount, 2)
            else:
                raise HttpError(404, "unknown action " + action)
        return self.render(s, mode)

    def render(self, s, mode):
        portal = self.p
        pat = portal.patients[s["patient"]]
        account = s["account"]
        m = mode.lower()
        base = WEB + urllib.parse.quote(mode)
        sections = []

        def table(title, head, rows):
            if not rows:
                return "<h2>%s</h2><p>Nothing to show.</p>" % html.escape(title)
            return ("<h2>%s</h2><table><tr>%s</tr>%s</table>" % (
                html.escape(title), "".join("<th>%s</th>" % html.escape(h) for h in head),
                "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % (c if isinstance(c, Markup) else html.escape(str(c))) for c in r)
                        for r in rows)))

        def form(action, fields, label):
            hidden = "".join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v)) for k, v in fields.items())
            return Markup('<form method="post" action="%s/%s"><input type="hidden" name="form" value="%s">%s<button>%s</button></form>'
                          % (base, action, s["form"], hidden, html.escape(label)))

        with portal.lock:
            if m == "screeningdetails":
                kind = {"1": "tb", "2": "immunizations"}.get(s["params"].get("type", ""), "")
                for x in pat.get("screenings", []):
                    if x["kind"] == kind:
                        sections.append(table(x["name"], ["Date", "Record", "Result"],
                                              [(day(r["days"]).isoformat(), r["name"], r["result"]) for r in x.get("records", [])]))
                if not sections:
                    sections.append("<p>Nothing to show.</p>")
            elif m == "patienteducation":
                point = next((tree for t in pat.get("education", []) for topic in Json.education_tree(t)[3] for tree in topic[3]
                              if tree[1] == s["params"].get("iedID")), None)
                if point is None:
                    raise HttpError(404, "no education point %s" % s["params"].get("iedID"))
                sections.append("<h2>%s</h2><p>%s</p>" % (html.escape(point[0]["name"]), html.escape(point[0].get("text", ""))))
            elif "questionnaire" in m:
                # A visit's questionnaires (its csn), or those of every visit.
                csn = s["params"].get("csn")
                visits = [a for a in pat.get("appointments", []) if a.get("questionnaires") and csn in (None, a["id"])]
                if csn and not visits:
                    raise HttpError(404, "no questionnaires for visit %s" % csn)
                for a in visits:
                    sections.append(table("%s, %s %s" % (a["type"], day(a["days"]).isoformat(), a["time"]), ["Questionnaire", "Status"],
                                          [(q["name"], "Completed" if q.get("completed") else "To answer") for q in a["questionnaires"]]))
                if not sections:
                    sections.append("<p>Nothing to show.</p>")
            elif "bill" in m or "pay" in m:
                rows = []
                for b in pat.get("bills", []):
                    owed = round(b["amount"] - b["insurancePaid"] - b["patientPaid"], 2)
                    rows.append((day(b["days"]).isoformat(), b["description"], money(b["amount"]), money(b["insurancePaid"]),
                                 money(b["patientPaid"]), money(owed),
                                 form("pay", {"bill": b["id"], "amount": "%.2f" % owed}, "Pay %s" % money(owed)) if owed > 0 else ""))
                due = sum(b["amount"] - b["insurancePaid"] - b["patientPaid"] for b in pat.get("bills", []))
                sections.append(table("Billing", ["Date", "Service", "Charge", "Insurance paid", "You paid", "You owe", ""], rows))
                sections.append("<p><b>Amount due: %s</b></p>" % money(due))
            elif "family" in m or "proxy" in m:
                rows = [(portal.patients[p]["name"], "You" if i == 0 else "Proxy access") for i, p in enumerate(account["patients"])]
                sections.append(table("Family access", ["Name", "Access"], rows))
            elif "track" in m or "flowsheet" in m or "pefltlst" in m:
                readings = [(r["taken"], r["row"], r["value"]) for link in portal.fit_links.values()
                            if link["patient"] == s["patient"] for r in link["readings"]]
                sections.append(table("Track My Health", ["Taken", "Row", "Value"], sorted(readings, reverse=True)))
            elif "allerg" in m or "health" in m or "problem" in m:
                sections.append(table("Health issues", ["Issue", "Noted"], [(x["name"], day(x["days"]).isoformat()) for x in pat.get("problems", [])]))
                sections.append(table("Allergies", ["Allergy", "Reaction"], [(x["name"], x["reaction"]) for x in pat.get("allergies", [])]))
            elif "appt" in m or "appoint" in m or "visit" in m or "sched" in m:
                rows = [(day(a["days"]).isoformat(), a["time"], a["type"], a["provider"], a["department"], a["status"],
                         form("cancel", {"csn": a["id"]}, "Cancel") if a["days"] >= 0 and a["status"] == "Scheduled" else "")
                        for a in sorted(pat.get("appointments", []), key=lambda a: (a["days"], a["time"]))]
                sections.append(table("Visits", ["Date", "Time", "Visit", "Provider", "Department", "Status", ""], rows))
            elif "med" in m or "rx" in m:
                sections.append(table("Medications", ["Medication", "Directions", "Prescriber", "Refills left", ""],
                                      [(x["name"], x["sig"], x["prescriber"], x["refillsLeft"],
                                        "Refill requested %s" % x["refillRequested"] if x.get("refillRequested")
                                        else (form("refill", {"rx": x["id"]}, "Request refill") if x["refillsLeft"] > 0 else ""))
                                       for x in pat.get("medications", [])]))
            elif "message" in m or "inbox" in m:
                for x in pat.get("messages", []):
                    x["read"] = True
                msgs = sorted([x for x in pat.get("messages", []) if not x.get("deleted")], key=lambda x: x["days"], reverse=True)
                sections.append(table("Messages", ["Date", "From", "To", "Subject", "Message"],
                                      [(day(x["days"]).isoformat(), x["from"], x["to"], x["subject"], x["body"]) for x in msgs]))
                options = "".join('<option>%s</option>' % html.escape(c["name"]) for c in pat.get("careTeam", []))
                sections.append('<h2>New message</h2><form method="post" action="%s/send"><input type="hidden" name="form" value="%s">'
                                '<select name="to">%s</select><input name="subject" placeholder="Subject"><textarea name="body"></textarea>'
                                '<button>Send</button></form>' % (base, s["form"], options))
            else:
                sections.append("<h2>%s</h2><p>Account of %s.</p>" % (html.escape(mode), html.escape(account["name"])))
        params = "".join("<li>%s = %s</li>" % (html.escape(k), html.escape(v)) for k, v in sorted(s["params"].items()))
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                "<title>%s</title></head><body><h1>%s</h1><p>Patient: %s (born %s)</p>%s%s</body></html>"
                % (html.escape(mode), html.escape(portal.org["brandName"]), html.escape(pat["name"]),
                   html.escape(pat["birthDate"]), "".join(sections),
                   "<h3>Page parameters</h3><ul>%s</ul>" % params if params else ""))


class Markup(str):
    """HTML that a page table places as it is."""


def html_page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            "<title>%s</title></head><body><h1>%s</h1>%s</body></html>" % (html.escape(title), html.escape(title), body))


class AccountPages:
    """The pages outside a session: the login web page of an affiliate that signs in on the web
    (standing in for its SAML identity provider), its web logout, and the sign-up, username and
    password recovery pages the app opens below the server URL. What they send by e-mail is
    printed on this program's error stream."""

    COOKIE = "portal_login"

    def __init__(self, portal):
        self.p = portal
        self.signed_in = {}  # cookie value -> username of a login made on the web page

    def route(self, method, path, query, form, headers):
        """The (status, body, extra headers) of a page, or None for a path that is not one of them."""
        lower = path.lower()
        if lower == LOGIN_PAGE.lower():
            brand = next((o for o in self.p.org.get("affiliates", []) if o.get("loginPage")), self.p.org)["brandName"]
            return 200, html_page(brand, '<p>Welcome. Sign in to see your health record.</p>'
                                  '<p><a href="/MyChart/Authentication/SAML/Login">Sign in</a></p>'
                                  '<p><a href="epicmychart://openlogin">Sign in with the app</a></p>'
                                  '<p><a href="%s/signup">Sign up</a> | <a href="%s/recoverlogin">Forgot username?</a> | '
                                  '<a href="%s/passwordreset">Forgot password?</a></p>' % (BASE, BASE, BASE)), {}
        if lower == "/mychart/authentication/saml/login":
            return self.saml_login(method, form)
        if lower == "/mychart/authentication/saml/showmobileloginpage":
            return 200, html_page("Signing in", "<p>Signing you in to the app.</p>"), {}
        if lower == "/mychart/authentication/saml/showmobileerrorpage":
            message = html.escape(dict(urllib.parse.parse_qsl(query)).get("message", ""))
            return 200, html_page("Sign in failed", "<p>%s</p><p><a href=\"%s\">Try again</a></p>" % (message, LOGIN_PAGE)), {}
        if lower == "/mychart/home/logout":
            jar = cookies(headers)
            with self.p.lock:
                self.signed_in.pop(jar.get(self.COOKIE, ""), None)
            return 302, "", {"Location": "/MyChart/default.asp?action=logout",
                             "Set-Cookie": "%s=; Path=/; Max-Age=0" % self.COOKIE}
        if lower == "/mychart/default.asp":
            return 200, html_page(self.p.org["brandName"], "<p>You are logged out.</p>"), {}
        for action, handler in (("signup", self.sign_up), ("recoverlogin", self.recover_login), ("passwordreset", self.password_reset)):
            if lower == (BASE + "/" + action).lower():
                return (200, handler(method, form)) + ({},)
        return None

    def form(self, action, fields, button):
        inputs = "".join('<p><label>%s <input name="%s" type="%s"></label></p>' % (html.escape(label), name, kind)
                         for name, label, kind in fields)
        return '<form method="post" action="%s">%s<button>%s</button></form>' % (action, inputs, html.escape(button))

    def saml_login(self, method, form):
        if method == "GET":
            return 200, html_page("Sign in", self.form("/MyChart/Authentication/SAML/Login",
                                                       [("username", "Username", "text"), ("password", "Password", "password")], "Sign in")), {}
        account = self.p.accounts.get(form.get("username", "").strip().lower())
        if account is None or not secrets.compare_digest(account["password"], form.get("password", "")):
            return 302, "", {"Location": "/MyChart/Authentication/SAML/ShowMobileErrorPage?" + urllib.parse.urlencode(
                {"message": "The username or password is not right."})}
        conversation, token, cookie = secrets.token_hex(12), secrets.token_urlsafe(24), secrets.token_urlsafe(18)
        with self.p.lock:
            self.p.web_logins[conversation] = {"account": account, "token": token, "expires": time.time() + 120}
            self.signed_in[cookie] = account["username"]
        return 302, "", {"Location": "/MyChart/Authentication/SAML/ShowMobileLoginPage?" + urllib.parse.urlencode(
            {"username": conversation, "token": token}), "Set-Cookie": "%s=%s; Path=/; HttpOnly" % (self.COOKIE, cookie)}

    def sign_up(self, method, form):
        fields = [("name", "Full name", "text"), ("birthdate", "Date of birth (YYYY-MM-DD)", "text"), ("email", "E-mail", "email"),
                  ("username", "Username", "text"), ("password", "Password (8 or more characters)", "password")]
        page = self.form(BASE + "/signup", fields, "Sign up")
        if method == "GET":
            return html_page("Sign up", page)
        name, email, username = form.get("name", "").strip(), form.get("email", "").strip(), form.get("username", "").strip()
        try:
            birth = datetime.date.fromisoformat(form.get("birthdate", "").strip()).isoformat()
        except ValueError:
            birth = ""
        with self.p.lock:
            problem = ("Fill in every field." if not (name and email and username and birth) else
                       "That username is taken." if username.lower() in self.p.accounts else
                       "The password needs 8 or more characters." if len(form.get("password", "")) < 8 else "")
            if problem:
                return html_page("Sign up", "<p>%s</p>%s" % (html.escape(problem), page))
            pid = "P%d" % (100 * (len(self.p.patients) + 1))
            self.p.patients[pid] = {"name": name, "displayName": name.split()[0], "birthDate": birth, "appointments": [],
                                    "messages": [], "results": [], "medications": [], "bills": [], "todos": [], "careTeam": []}
            self.p.accounts[username.lower()] = {"username": username, "password": form["password"], "name": name,
                                                 "displayName": name.split()[0], "email": email, "acceptedTermsVersion": 0,
                                                 "patients": [pid]}
        return html_page("Sign up", "<p>Your account %s is ready. Go back and sign in.</p>" % html.escape(username))

    def recover_login(self, method, form):
        page = self.form(BASE + "/recoverlogin", [("email", "E-mail", "email")], "Send my username")
        if method == "GET":
            return html_page("Forgot username", page)
        email = form.get("email", "").strip().lower()
        for account in list(self.p.accounts.values()):
            if email and account.get("email", "").lower() == email:
                sys.stderr.write("portal e-mail to %s: your username is %s\n" % (email, account["username"]))
        return html_page("Forgot username", "<p>If an account has that e-mail address, its username has been sent there.</p>")

    def password_reset(self, method, form):
        page = self.form(BASE + "/passwordreset", [("username", "Username", "text"), ("email", "E-mail", "email")], "Reset my password")
        if method == "GET":
            return html_page("Forgot password", page)
        account = self.p.accounts.get(form.get("username", "").strip().lower())
        email = form.get("email", "").strip().lower()
        if account is not None and email and account.get("email", "").lower() == email:
            temporary = "Tmp-" + secrets.token_hex(4)
            with self.p.lock:
                account["password"], account["passwordExpired"] = temporary, True
            sys.stderr.write("portal e-mail to %s: the temporary password of %s is %s\n" % (email, account["username"], temporary))
        return html_page("Forgot password", "<p>If the username and e-mail address match, a temporary password has been sent. "
                                            "You will choose a new one when you sign in.</p>")


def cookies(headers):
    jar = {}
    for part in (headers.get("Cookie") or "").split(";"):
        if "=" in part:
            k, v = part.strip().split("=", 1)
            jar[k] = v
    return jar


def solid_png(width, height, color):
    r, g, b = (int(color[i:i + 2], 16) for i in (1, 3, 5))
    raw = (b"\x00" + bytes((r, g, b)) * width) * height

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def provider_png(provider_id):
    """A provider's photo: a plain square in a colour of its own."""
    return solid_png(64, 64, "#%06X" % (zlib.crc32(provider_id.encode("utf-8")) & 0x7F7F7F))


def text_pdf(title, text):
    """A one-page PDF that shows a title and lines of text."""
    def esc(line):
        return line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    lines = [title, ""] + text.split("\n")
    stream = "BT /F1 12 Tf 72 740 Td 16 TL " + " ".join("(%s) '" % esc(line) for line in lines) + " ET"
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
               "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out = b"%PDF-1.4\n"
    offsets = []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, body)).encode("latin-1", "replace")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode()
    return out


def visit_guide_pdf(pat):
    """The patient's visit guide: the upcoming visits, one a line."""
    visits = sorted([a for a in pat.get("appointments", []) if a["days"] >= 0 and a["status"] == "Scheduled"],
                    key=lambda a: (a["days"], a["time"]))
    lines = ["%s %s  %s with %s, %s" % (day(a["days"]).isoformat(), a["time"], a["type"], a["provider"], a["department"])
             for a in visits] or ["No upcoming visits."]
    return text_pdf("Visit guide for %s" % pat["name"], "\n".join(lines))


def phone_book(portal, origin):
    """The organization and its affiliates, all served by this server; an affiliate with a login
    page has its users log in on that web page."""
    def entry(o):
        return "<WebServer>" + "".join([
            el("OrgId", o["orgId"]), el("Name", o["name"]), el("Url", origin + BASE),
            el("MyChartBrandName", o["brandName"]), el("WebsiteName", o["websiteName"]),
            el("LoginPageUrl", origin + LOGIN_PAGE if o.get("loginPage") else ""),
            el("AppColor", o.get("appColor", "")), el("LoginAuthColor", o.get("loginAuthColor", "")),
            el("LoginIdLabel", o.get("loginIdLabel", "")), el("PasswordLabel", o.get("passwordLabel", "")),
            "<AllowedHosts>" + el("string", urllib.parse.urlsplit(origin).hostname) + "</AllowedHosts>",
            "<CustomStrings>" + "".join(el(k, v) for k, v in o.get("customStrings", {}).items()) + "</CustomStrings>",
        ]) + "</WebServer>"
    return ('<?xml version="1.0" encoding="utf-8"?><PhoneBook>'
            + "".join(entry(o) for o in [portal.org] + portal.org.get("affiliates", [])) + "</PhoneBook>")


class Request:
    pass


PATH_RE = re.compile(r"^" + re.escape(BASE) + r"(?:_(\d{4}))?/(.*)$", re.IGNORECASE)


def make_handler(portal):
    legacy = Legacy(portal)
    jsonapi = Json(portal)
    pages = WebPages(portal)
    accounts = AccountPages(portal)

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def _send(self, status, body, ctype, extra=None):
            data = body.encode("utf-8") if isinstance(body, str) else body
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            for k, v in (extra or {}).items():
                self.send_header(k, v)
            self.end_headers()
            self.wfile.write(data)

        def origin(self):
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            return "http://" + host

        def handle_any(self, method):
            url = urllib.parse.urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
            try:
                if method == "GET" and url.path.lower() == "/phonebook/servers.xml":
                    return self._send(200, phone_book(portal, self.origin()), "text/xml; charset=utf-8")
                page = accounts.route(method, url.path, url.query, dict(urllib.parse.parse_qsl(raw, keep_blank_values=True)), self.headers)
                if page is not None:
                    return self._send(page[0], page[1], "text/html; charset=utf-8", page[2])
                if url.path.startswith("/providers/") and method == "GET":
                    provider = url.path[len("/providers/"):].rsplit(".", 1)[0]
                    if not portal.provider_known(provider):
                        raise HttpError(404, "no photo of provider " + provider)
                    return self._send(200, provider_png(provider), "image/png")
                if url.path.startswith("/images/") and method == "GET":
                    name = url.path[len("/images/"):].rsplit(".", 1)[0]
                    feature = next((f for k in ("customFeatures", "customLinks") for f in portal.org.get(k, []) if f["id"] == name), None)
                    if feature is None:
                        raise HttpError(404, "no image " + name)
                    return self._send(200, solid_png(96, 96, feature.get("color", "#2E6DA4")), "image/png")
                if url.path.startswith(GUIDE_PATH) and method == "GET":
                    with portal.lock:
                        guide = portal.guide_tokens.pop(url.path[len(GUIDE_PATH):].rsplit(".", 1)[0], None)
                    if guide is None or guide["expires"] < time.time():
                        raise HttpError(403, "This link has expired. Go back and open the guide again.")
                    return self._send(200, visit_guide_pdf(portal.patients[guide["patient"]]), "application/pdf")
                if url.path.startswith(WEB):
                    parts = [urllib.parse.unquote(x) for x in url.path[len(WEB):].split("/") if x]
                    if not parts:
                        raise HttpError(404, "not found")
                    token = dict(urllib.parse.parse_qsl(url.query)).get("t")
                    html_type = "text/html; charset=utf-8"
                    if method == "GET" and token is not None:
                        cookie, page = pages.open(parts[0], token)
                        return self._send(200, page, html_type, {"Set-Cookie": "%s=%s; Path=%s; HttpOnly" % (pages.COOKIE, cookie, WEB)})
                    if method == "GET":
                        return self._send(200, pages.show(self.headers, parts[0]), html_type)
                    if len(parts) == 2:
                        form = dict(urllib.parse.parse_qsl(raw, keep_blank_values=True))
                        return self._send(200, pages.post(self.headers, parts[0], parts[1], form), html_type)
                    raise HttpError(404, "not found")
                m = PATH_RE.match(url.path)
                if not m:
                    raise HttpError(404, "not found")
                req = Request()
                req.year = int(m.group(1) or 2010)
                req.headers = self.headers
                req.raw = raw
                req.origin = self.origin()
                req.host_name = urllib.parse.urlsplit(req.origin).hostname
                parts = [urllib.parse.unquote(s) for s in m.group(2).split("/") if s]
                req.index = None
                if parts and parts[0].isdigit():
                    req.index = int(parts.pop(0))
                is_json = "json" in (self.headers.get("Content-Type") or "") or "json" in (self.headers.get("Accept") or "")
                table = jsonapi.routes if is_json else {k: v[0] for k, v in legacy.routes.items()}
                # The longest leading run of segments that names an action; the rest are arguments.
                for n in range(len(parts), 0, -1):
                    action = "/".join(parts[:n]).lower()
                    if action in table:
                        req.args = parts[n:]
                        break
                else:
                    raise HttpError(404, "unknown action " + "/".join(parts))
                needs_login = is_json or legacy.routes[action][1]
                req.session = portal.session(self.headers) if needs_login else None
                # The login itself sets the affiliate's branding, before a password change or two-factor.
                if req.session and req.session["restricted"] and action not in ("changepassword", "logout", "keepalive", "setaffiliatebranding"):
                    raise HttpError(403, "the password has expired: change it first")
                if req.session and req.session.get("twoFactor") and not req.session["twoFactor"]["passed"] \
                        and not (is_json and action in jsonapi.two_factor_actions) and action not in ("logout", "keepalive", "setaffiliatebranding"):
                    raise HttpError(403, "two-factor authentication is not complete")
                if is_json:
                    try:
                        req.json = json.loads(raw) if raw.strip() else {}
                    except ValueError:
                        raise HttpError(400, "malformed JSON")
                    return self._send(200, json.dumps(table[action](req)), "application/json; charset=utf-8")
                req.body = parse_body(raw)
                return self._send(200, table[action](req), "text/xml; charset=utf-8")
            except HttpError as e:
                self._send(e.status, e.message, "text/plain; charset=utf-8")

        def do_GET(self):
            self.handle_any("GET")

        def do_POST(self):
            self.handle_any("POST")

        def log_message(self, fmt, *args):
            sys.stderr.write("portal %s\n" % (fmt % args))

    return Handler


def main(argv=None):
    serve.alone("portal", __doc__.split("\n")[0], 8091, "portal_data.json",
                lambda data: make_handler(Portal(data)), argv)


if __name__ == "__main__":
    main()
