#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here. It serves both base URLs of
EndpointVault (activation, message and update; features) on one port of this machine, with the
fields that AuthManager sends and reads.

Codes come from a CSV file (code,expires,max_devices,stopped), settings from a JSON file
(message, min_version, update_message, update_url, maintenance, maintenance_message); both are
read again on each request, so a running server can be edited. Registrations, tokens and feature
states live in memory.

Hidden status rule: every activation of a feature since the last hidden-reset counts once;
ready_0500 is true after one, ready_0e00 after two. hidden-reset sets the count back to 0.
Activate rule: turning a feature on queues one packet per feature that is then on, and each packet
takes 2 seconds (eta_seconds); turning one off queues none.

    python3 stubs/backend.py [--port 18787] [--codes stubs/codes.csv] [--settings stubs/settings.json]
"""
import argparse
import csv
import datetime
import json
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FEATURES = ("commands", "fake_friends", "ghost_any_team", "youtube_friends", "clothing_proxy")
INSTALLATION_ID = re.compile(r"[1-9]6[1-9]84[1-9]{2}1[1-9]")

lock = threading.Lock()
devices = {}        # code -> {device_id: installation_id}
installations = {}  # installation_id -> device_id
tokens = {}         # access token -> (code, user_id)
features = {}       # (code, user_id) -> {feature: bool}
hidden = {}         # (code, user_id) -> activations since the last reset


def load_codes(path):
    with open(path, newline="", encoding="utf-8") as f:
        return {row["code"].strip(): row for row in csv.DictReader(f) if row.get("code")}


def load_settings(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def version_tuple(value):
    return tuple(int(part) for part in re.findall(r"\d+", value or "0"))


def check(body, codes):
    """Answers POST /api/check: (http status, reply)."""
    code = str(body.get("code", "")).strip()
    row = codes.get(code)
    if row is None:
        return 404, {"status": "not_found", "message": "code not found"}
    installation_id = str(body.get("installation_id", ""))
    if not INSTALLATION_ID.fullmatch(installation_id):
        return 400, {"status": "invalid_installation_id", "message": "invalid installation id"}
    if row.get("stopped", "0").strip() not in ("", "0"):
        return 403, {"status": "stopped", "message": "code stopped"}
    if row["expires"].strip() < datetime.date.today().isoformat():
        return 403, {"status": "expired", "message": "code expired"}
    device_id = str(body.get("device_id", ""))
    maximum = int(row["max_devices"])
    with lock:
        if installations.get(installation_id, device_id) != device_id:
            return 409, {"status": "installation_id_in_use", "message": "installation id in use"}
        registered = devices.setdefault(code, {})
        registered_now = device_id not in registered
        if registered_now and len(registered) >= maximum:
            return 403, {"status": "full", "message": "code is full"}
        registered[device_id] = installation_id
        installations[installation_id] = device_id
        user_id = str(body.get("user_id") or installation_id)
        token = secrets.token_hex(16)
        tokens[token] = (code, user_id)
        used = len(registered)
    return 200, {"status": "success", "message": "ok code", "code": code, "user_id": user_id,
                 "registered_now": registered_now, "expires_at": row["expires"].strip(),
                 "max_users": maximum, "used_users": used, "remaining_users": maximum - used,
                 "access_token": token}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def user(self):
        header = self.headers.get("Authorization", "")
        return tokens.get(header[7:].strip()) if header.startswith("Bearer ") else None

    def do_GET(self):
        url = urlparse(self.path)
        settings = load_settings(self.server.settings)
        if url.path == "/api/update":
            version = parse_qs(url.query).get("version", ["0"])[0]
            return self.reply(200, {
                "enabled": version_tuple(version) < version_tuple(settings.get("min_version")),
                "message": settings.get("update_message", ""), "url": settings.get("update_url", ""),
                "maintenance": bool(settings.get("maintenance")),
                "maintenance_message": settings.get("maintenance_message", "")})
        user = self.user()
        if url.path not in ("/api/features-status", "/api/clothing-proxy/status", "/api/hidden-status"):
            return self.reply(404, {"ok": False, "msg": "not found"})
        if user is None:
            return self.reply(401, {"ok": False, "msg": "unauthorized"})
        with lock:
            states = dict(features.get(user, {}))
            count = hidden.get(user, 0)
        if url.path == "/api/features-status":
            return self.reply(200, dict({"ok": True}, **{key: states.get(key, False) for key in FEATURES}))
        if url.path == "/api/clothing-proxy/status":
            on = states.get("clothing_proxy", False)
            return self.reply(200, {"ok": True, "ready": on, "enabled": on})
        return self.reply(200, {"ok": True, "ready_0500": count >= 1, "ready_0e00": count >= 2})

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        if path == "/api/check":
            return self.reply(*check(body, load_codes(self.server.codes)))
        if path == "/api/msg":
            message = str(load_settings(self.server.settings).get("message", "")).strip()
            return self.reply(200, {"status": "ok", "message": message, "empty": not message})
        user = self.user()
        if path not in ("/api/activate", "/api/hidden-reset"):
            return self.reply(404, {"ok": False, "msg": "not found"})
        if user is None:
            return self.reply(401, {"ok": False, "msg": "unauthorized"})
        if path == "/api/hidden-reset":
            with lock:
                hidden[user] = 0
            return self.reply(200, {"ok": True})
        feature = body.get("feature")
        if feature not in FEATURES:
            return self.reply(400, {"ok": False, "msg": "unknown feature"})
        on = bool(body.get("enabled"))
        with lock:
            states = features.setdefault(user, {})
            states[feature] = on
            packets = sum(states.values()) if on else 0
            if on:
                hidden[user] = hidden.get(user, 0) + 1
            used = len(devices.get(user[0], {}))
        row = load_codes(self.server.codes).get(user[0], {"expires": "", "max_devices": "0"})
        arabic = body.get("language", "ar") == "ar"
        state = ("تم التفعيل" if on else "تم الإيقاف") if arabic else ("enabled" if on else "disabled")
        return self.reply(200, {"ok": True, "msg": feature + ": " + state, "expires_at": row["expires"].strip(),
                                "remaining_users": int(row["max_devices"]) - used,
                                "packets": packets, "eta_seconds": 2 * packets})

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18787)
    parser.add_argument("--codes", default="stubs/codes.csv")
    parser.add_argument("--settings", default="stubs/settings.json")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.codes, server.settings = args.codes, args.settings
    print("stand-in backend on port %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
