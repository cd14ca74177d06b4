#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: accounts and sign-in, the operator's
billing, the catalogue page and its media, and app updates. Plain HTTP on 127.0.0.1, state in
memory. It listens at the base URL that the native stand-in (stubs/shwehninsi2.c) returns, from
SHWESTREAM_BASE_URL (default http://127.0.0.1:8080/); SHWESTREAM_APK_VERSION is the newest app
version it offers (default 2).

The SMS it "sends" (codes) are printed and kept: GET sms?phoneNo= answers the last one. No number
is subscribed until POST subscribe {phoneNo} says so (the operator's side of the user's SMS), and
none is on promotion until POST promotion {phoneNo} puts it there.
"""
import io
import json
import math
import os
import random
import struct
import sys
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = os.environ.get("SHWESTREAM_BASE_URL") or "http://127.0.0.1:8080/"
APK_VERSION = os.environ.get("SHWESTREAM_APK_VERSION") or "2"
TITLES = {"1": "Yangon Nights", "2": "River Song", "3": "Golden Land"}

accounts = {}  # number -> {"password", "device", "code", "billing", "device_code"}
subscribed = set()
promoted = set()
sms = {}
lock = threading.Lock()


def number(value):
    """ "959..." and "09..." are one number; kept as "09..."."""
    value = (value or "").strip()
    return "09" + value[3:] if value.startswith("959") else value


def send_sms(to, text, code):
    sms[to] = {"phoneNo": to, "text": text, "code": code}
    print("SMS to %s: %s" % (to, text), flush=True)


def new_code():
    return "%06d" % random.randrange(1000000)


def new_account(password, device):
    return {"password": password, "device": device, "code": None, "billing": None, "device_code": None}


def answer(message, title, body, **extra):
    return dict(message=message, messageTitle=title, messageBody=body, **extra)


def register(req):
    num, password = number(req.get("phoneNo")), req.get("password")
    account = accounts.get(num)
    if req.get("cepass") == "yes":
        if not account:
            return answer("fail", "Password", "This number is not registered.")
        account["password"] = password
        return answer("success", "Password", "The password has been changed.")
    if not password:
        if not account:
            return answer("fail", "Password", "This number is not registered.")
    else:
        account = accounts[num] = new_account(password, req.get("imeino"))
    account["code"] = new_code()
    send_sms(num, "Your code is " + account["code"], account["code"])
    return answer("success", "Registration", "A code has been sent by SMS.")


def verify_phone_no(req):
    num = number(req.get("phoneNo"))
    if num not in subscribed:
        return answer("billing", "Subscription", "This number is not subscribed.")
    code = new_code()
    account = accounts.setdefault(num, new_account(code, req.get("imeino")))
    account["code"] = code
    return answer("success", "Verified", "This number is subscribed.", verify_no=code)


def verify(req):
    num = number(req.get("phoneNo"))
    account = accounts.get(num)
    password = req.get("password")

    def reply(message, title, body):
        billing = account and account["billing"]
        return answer(message, title, body, billingPhoneNo=billing, promotionState=num in promoted,
                      billingState=billing in subscribed)

    if not account or password is None or password not in (account["password"], account["code"]):
        account = None
        return reply("fail", "Failed", "Wrong phone number, password or code.")
    if "vcode" in req:
        if account["device_code"] is None or req["vcode"] != account["device_code"]:
            return reply("fail", "Failed", "Wrong code.")
        account["device"], account["device_code"] = req.get("imeino"), None
    if account["device"] != req.get("imeino"):
        if account["device_code"]:
            return reply("wait", "New device", "A code has been sent by SMS. Please enter it.")
        return reply("verify", "New device", "This account is used on another phone. Verify this one.")
    # Log in sends the account's own number here, the other screens the number that pays: the
    # account's own number never replaces another number that pays for it.
    if req.get("billingPhoneNo") and (not account["billing"] or number(req["billingPhoneNo"]) != num):
        account["billing"] = number(req["billingPhoneNo"])
    if not account["billing"]:
        return reply("requestbillingno", "Subscription", "Please add the number that pays.")
    if account["billing"] not in subscribed:
        return reply("billing", "Subscription", "Please subscribe %s to watch." % account["billing"])
    return reply("success", "Welcome", "Enjoy watching.")


def validate_login(form):
    account = accounts.get(number(form.get("phoneNo")))
    if not account:
        return {"login": "fail"}
    return {"login": "success" if form.get("password") == account["password"] else "wrong"}


def add_subscribe(req):
    """An unknown number becomes an account that pays for itself; its password is set next."""
    num = number(req.get("phoneNo"))
    account = accounts.setdefault(num, new_account(None, req.get("imeino")))
    account["billing"] = number(req.get("billingNo"))
    return answer("success", "Subscription", "The billing number has been saved.")


def device_change(req):
    num = number(req.get("phoneNo"))
    account = accounts.get(num)
    if not account:
        return {"status": "fail", "messageTitle": "New device", "messageBody": "This number is not registered."}
    account["device_code"] = new_code()
    send_sms(num, "Your device code is " + account["device_code"], account["device_code"])
    return {"status": "success", "messageTitle": "New device", "messageBody": "A code has been sent by SMS."}


def unsubscribe(req):
    billing = number(req.get("billingPhoneNo"))
    if billing not in subscribed:
        return answer("fail", "Unsubscribe", "%s is not subscribed." % billing)
    subscribed.discard(billing)
    return answer("success", "Unsubscribe", "%s has been unsubscribed." % billing)


def subscribe(req):
    subscribed.add(number(req.get("phoneNo")))
    return {"message": "success"}


def promotion(req):
    promoted.add(number(req.get("phoneNo")))
    return {"message": "success"}


POSTS = {"register": register, "login": verify, "verify": verify, "verifyPhoneNo": verify_phone_no,
         "addSubscribe": add_subscribe, "deviceChange": device_change, "unSubscribeLog": unsubscribe,
         "subscribe": subscribe, "promotion": promotion}


def catalogue():
    items = "".join('<li><a href="detail/%s">%s</a> <button onclick="JSX.play(\'media/%s.wav\')">Play</button></li>'
                    % (key, name, key) for key, name in TITLES.items())
    return page("ShweStream", '<p id="state"></p>'
                '<button id="login" hidden onclick="JSX.logIn()">Log in</button> '
                '<button id="logout" hidden onclick="JSX.logOut()">Log out</button> '
                '<button onclick="JSX.subscribeService()">Subscribe</button> '
                '<button onclick="JSX.unSubscribeService()">Unsubscribe</button><ul>%s</ul>'
                '<script>var inOut = JSX.appInOut(), button = document.getElementById(inOut);'
                'if (button) button.hidden = false; document.getElementById("state").textContent = '
                '[inOut, JSX.getSubscribeState(), JSX.getFromAndroid()].join(" | ");</script>' % items)


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
            % (title, title, body)).encode()


def tone_wav():
    """One second of a 440 Hz tone: the placeholder for every title's media."""
    out = io.BytesIO()
    with wave.open(out, "wb") as wav:
        wav.setnchannels(1)
        wav.setsampwidth(2)
        wav.setframerate(8000)
        wav.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 8000)))
                                 for i in range(8000)))
    return out.getvalue()


def land(path):
    if path == "":
        return "text/html; charset=utf-8", catalogue()
    if path.startswith("detail/") and path[7:] in TITLES:
        key = path[7:]
        return "text/html; charset=utf-8", page(TITLES[key], '<button onclick="JSX.play(\'media/%s.wav\')">Play</button>' % key)
    if path.startswith("media/") and path[6:-4] in TITLES and path.endswith(".wav"):
        return "audio/wav", tone_wav()
    if path == "ver/ShweStream.apk.ver":
        return "text/plain", APK_VERSION.encode()
    if path == "ver/download/ShweStream.apk":
        return "application/vnd.android.package-archive", b"placeholder APK, version " + APK_VERSION.encode()
    return None


class Handler(BaseHTTPRequestHandler):
    prefix = urlparse(BASE).path

    def route(self):
        url = urlparse(self.path)
        path = url.path[len(self.prefix):] if url.path.startswith(self.prefix) else None
        return path, {k: v[0] for k, v in parse_qs(url.query).items()}

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, data):
        self.send(200, "application/json", json.dumps(data).encode())

    def do_GET(self):
        path, query = self.route()
        with lock:
            if path == "sms" and number(query.get("phoneNo")) in sms:
                return self.send_json(sms[number(query.get("phoneNo"))])
            found = land(path[5:]) if path is not None and path.startswith("land/") else None
        if found:
            return self.send(200, *found)
        self.send(404, "text/plain", b"not found")

    def do_POST(self):
        path, _ = self.route()
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path == "validateLogin":  # a form: phoneNo, password, deviceno
            with lock:
                return self.send_json(validate_login({k: v[0] for k, v in parse_qs(body.decode()).items()}))
        if path not in POSTS:
            return self.send(404, "text/plain", b"not found")
        try:
            req = json.loads(body or b"{}")
        except ValueError:
            return self.send(400, "text/plain", b"not JSON")
        with lock:
            self.send_json(POSTS[path](req))

    def log_message(self, format, *args):
        pass


def main():
    base = urlparse(BASE)
    try:
        server = ThreadingHTTPServer(("127.0.0.1", base.port or 80), Handler)
    except OSError as e:
        print("stub server: %s is taken (%s); leaving it to the server there" % (BASE, e), flush=True)
        return
    print("stub server at %s" % BASE, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
