#!/usr/bin/env python3
# Stand-in for the shop API server that the app talks to (not the real one, which cannot be had).
# Python 3.11 standard library only. It loads data.json (next to this file) into memory at start and
# computes every answer from that data and from the requests: search, paging, favourites, votes,
# subscriptions, comments, profiles, uploads, registration codes, notifications, promo balance.
# SMS that the server "sends" are printed on stdout and appended to an outbox file (the stand-in
# for an SMS gateway). Answers follow the JSON shapes that the app's parsers read
# (src/main/java/com/dalmevio/maller/data, jsonobjectextractor, objects/media_content).
# Two calls are not the shop API's, for tests: /stand-in/expire_hash/?hash=<hash> ends that session
# at once, as its lifetime (--hash-ttl) would; /stand-in/fail/?path=<path>[&proc_name=<p>]&times=<n>
# makes the next n matching calls answer HTTP 500.
#
# python3 stubs/server/server.py [--http-port 80] [--https-port 443] [--host 127.0.0.1]
#         [--out target/server] [--outbox <out>/outbox.txt] [--hash-ttl 3600] [--data <file>]
# At start it writes into --out: server.key, server.crt (openssl, SANs = every host name below),
# truststore.jks (keytool, password "changeit") and hosts (for -Djdk.net.hosts.file), then prints
# "ready" once both ports listen.
import argparse
import datetime
import json
import os
import random
import re
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HOST_NAMES = [
    "api.catalog-service.example", "api.catalog.example", "api.service-host.example", "api.shop-app.example",
    "api.shop-catalog.example", "api.shop-guide.example", "api.shop.example", "api.shopapp.example",
    "api.shopping-app.example", "media-host.example", "shop-portal.example", "shop.example", "shopapp.example",
    "shopguide.example", "api.service.example", "api.shopguide.example",
]
WEB = "http://shop.example"            # photo links the server puts into answers (banners, thumbs)
PHOTO_MAX = 2048                         # largest generated picture side
UPLOAD_MAX = 20 * 1024 * 1024
RNG = random.SystemRandom()


class ApiError(Exception):
    """An answer with a non-200 `status`, still sent with HTTP 200 so that the app reads it."""

    def __init__(self, type_, message, keys=None, status="400"):
        super().__init__(message)
        self.type, self.message, self.keys, self.status = type_, message, keys, status


def attr_error(**keys):
    return ApiError("AttributeError", "\n".join(keys.values()), keys=keys)


def not_found(message="Объект не найден"):
    return ApiError("DoesNotExist", message, status="404")


def permission(message):
    return ApiError("PermissionError", message, status="403")


# ---------------------------------------------------------------- small helpers

def ts(text):
    return int(datetime.datetime.strptime(text, "%Y-%m-%d %H:%M").replace(tzinfo=datetime.timezone.utc).timestamp())


def norm(text):
    return (text or "").casefold().replace("ё", "е")


def strip_tags(text):
    return re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", text or "")).strip()


def digits(text):
    return re.sub(r"\D", "", text or "")


def blank(value):
    return value is None or str(value).strip() in ("", "null")


def int_param(p, name, default, lo=0, hi=None):
    raw = p.get(name)
    if blank(raw):
        return default
    try:
        value = int(str(raw).strip())
    except ValueError:
        raise attr_error(**{name: "Параметр %s должен быть числом" % name})
    value = max(lo, value)
    return min(hi, value) if hi is not None else value


def page(items, p, default_limit, limit_key="limit"):
    skip = int_param(p, "skip", 0)
    limit = int_param(p, limit_key, default_limit, 0, 100)
    return items[skip:skip + limit], len(items)


def expand_set(p):
    return {x.strip() for x in (p.get("expand") or "").split(",") if x.strip()}


def phone_reprs(number):
    """[raw, local, display] as in the company `phones[].reprs` (the app shows index 2)."""
    d = digits(number)
    if len(d) != 11:
        return [number, number, number]
    code = d[1:5] if d[1] == "8" else d[1:4]          # 4-digit regional codes (8442...), else 495/9xx
    rest = d[1 + len(code):]
    local = "%s-%s-%s" % (rest[:-4], rest[-4:-2], rest[-2:])
    return ["+" + d, "8 (%s) %s" % (code, local), "+7 (%s) %s" % (code, local)]


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def image_size(data):
    """(width, height, content type) of uploaded PNG/JPEG/GIF bytes, zeros when unknown."""
    if data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) >= 24:
        w, h = struct.unpack(">II", data[16:24])
        return w, h, "image/png"
    if data[:6] in (b"GIF87a", b"GIF89a"):
        w, h = struct.unpack("<HH", data[6:10])
        return w, h, "image/gif"
    if data[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(data):
            if data[i] != 0xFF:
                i += 1
                continue
            marker = data[i + 1]
            length = struct.unpack(">H", data[i + 2:i + 4])[0]
            if marker in (0xC0, 0xC1, 0xC2, 0xC3):
                h, w = struct.unpack(">HH", data[i + 5:i + 9])
                return w, h, "image/jpeg"
            i += 2 + length
        return 0, 0, "image/jpeg"
    return 0, 0, "application/octet-stream"


def mp3_silence(seconds):
    # MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames whose zero side info decodes as silence
    frame = b"\xff\xfb\x90\xc4" + b"\x00" * 413
    return frame * max(1, int(seconds * 44100 / 1152))


# ---------------------------------------------------------------- the in-memory store

class Store:
    def __init__(self, data, ttl, outbox):
        self.lock = threading.RLock()
        self.ttl, self.outbox = ttl, outbox
        self.objects = {}            # global id -> (kind, dict)
        self.hashes = {}             # session hash -> {account, expires}
        self.uploads = {}            # upload id -> bytearray
        self.png_cache = {}
        for kind, key in [("country", "countries"), ("region", "regions"), ("city", "cities"), ("location", "locations"),
                          ("journal_region", "journal_regions"), ("journal", "journals"), ("photo", "photos"),
                          ("category", "news_categories"), ("news", "news"), ("chapter", "chapters"),
                          ("company", "companies"), ("comment", "comments"), ("notification", "notifications"),
                          ("banner", "banners"), ("media", "media"), ("content", "contents")]:
            for obj in data.get(key, []):
                self.put(kind, dict(obj))
        for c in self.all("company"):
            for ph in c["phones"]:
                self.put("company_phone", ph)
            for em in c["emails"]:
                self.put("company_email", em)
            c["created"] = ts(c["created"]) if isinstance(c.get("created"), str) else c.get("created", 0)
        for n in self.all("news"):
            n["date"] = ts(n["date"])
        for obj in self.all("comment") + self.all("notification") + self.all("journal"):
            obj["date"] = ts(obj["date"])
        for a in data.get("accounts", []):
            a = dict(a)
            phone = a.pop("phone")
            a["phone"] = phone["id"]
            self.put("phone", dict(phone, account=a["id"]))
            for em in a.get("emails", []):
                self.put("email", dict(em, account=a["id"]))
            a["emails"] = [em["id"] for em in a.get("emails", [])]
            a["votes"] = {int(k): v for k, v in a.get("votes", {}).items()}
            a["created"] = ts(a["created"]) if a.get("created") else int(time.time())
            a.setdefault("reg_code", None)
            a.setdefault("temp_hash", None)
            self.put("account", a)
        for b in self.all("photo"):
            b["generated"] = True
        self.taxi = data.get("taxi", {})
        self.promocodes = {p["code"].upper(): p["amount"] for p in data.get("promocodes", [])}
        self.vuforia = data.get("vuforia", {})
        self.media_files = {}
        for name, spec in data.get("media_files", {}).items():
            body = mp3_silence(spec.get("seconds", 1)) if spec.get("generate") == "mp3-silence" else \
                ("stand-in media file %s\n" % name).encode()
            self.media_files[name] = (spec.get("content_type", "application/octet-stream"), body)
        self.next_id = max(1000000, max(self.objects) + 1)   # objects made at run time
        # generate the stored pictures once at start
        for ph in self.all("photo"):
            self.picture(ph, None, None)

    # ----- id space
    def put(self, kind, obj):
        if obj["id"] in self.objects:
            raise SystemExit("duplicate id %s in data" % obj["id"])
        self.objects[obj["id"]] = (kind, obj)
        return obj

    def new(self, kind, **fields):
        fields["id"] = self.next_id
        self.next_id += 1
        return self.put(kind, fields)

    def get(self, kind, oid, message=None):
        try:
            entry = self.objects.get(int(str(oid).strip()))
        except (TypeError, ValueError):
            entry = None
        if entry is None or (kind and entry[0] != kind):
            raise not_found(message or "Объект %s не найден" % oid)
        return entry[1]

    def kind_of(self, oid):
        entry = self.objects.get(oid)
        return entry[0] if entry else None

    def all(self, kind):
        return [o for k, o in self.objects.values() if k == kind]

    def delete(self, oid):
        self.objects.pop(oid, None)

    # ----- SMS gateway stand-in
    def sms(self, phone, text):
        line = "%s\t%s" % (phone, re.sub(r"[\t\r\n]+", " ", text))
        print("SMS " + line, flush=True)
        with open(self.outbox, "a", encoding="utf-8") as f:
            f.write(line + "\n")

    # ----- sessions
    def session(self, p, required=True):
        h = (p.get("hash") or "").strip()
        if blank(h):
            if required:
                raise permission("Требуется авторизация: войдите или зарегистрируйтесь")
            return None
        s = self.hashes.get(h)
        account = s and self.objects.get(s["account"])
        if not account or account[0] != "account":
            if required:
                raise ApiError("APIWrongKeyError", "Неверный ключ сессии")
            return None
        if s["expires"] < time.time():
            if required:
                raise ApiError("APIExpiredKeyError", "Срок действия ключа сессии истёк")
            return None
        return account[1]

    def issue_hash(self, account):
        h = secrets.token_hex(16)
        self.hashes[h] = {"account": account["id"], "expires": time.time() + self.ttl}
        return h

    # ----- pictures
    def picture(self, ph, size, fmt):
        if not ph.get("generated"):
            return ph["content_type"], ph["data"]
        w, h = ph["width"], ph["height"]
        m = re.fullmatch(r"(\d+)x(\d+)", fmt or "")
        if m:
            w, h = int(m.group(1)), int(m.group(2))
        elif size:
            w, h = max(1, round(w * size / h)), size
        w, h = min(max(w, 1), PHOTO_MAX), min(max(h, 1), PHOTO_MAX)
        key = (ph["id"], w, h)
        if key not in self.png_cache:
            if len(self.png_cache) > 1000:
                self.png_cache.clear()
            c = ph["color"].lstrip("#")
            self.png_cache[key] = png(w, h, (int(c[0:2], 16), int(c[2:4], 16), int(c[4:6], 16)))
        return "image/png", self.png_cache[key]


S = None  # the Store, set in main()
FAILS = []  # test-only: [path, proc_name or None, calls left], set through /stand-in/fail/


def failing(path, p):
    """Test-only: True, using up one call, when a /stand-in/fail/ rule covers this call."""
    for rule in FAILS:
        if rule[2] > 0 and rule[0] == path and rule[1] in (None, p.get("proc_name")):
            rule[2] -= 1
            return True
    return False


# ---------------------------------------------------------------- JSON shapes

def photo_info(ph):
    size = len(ph["data"]) if not ph.get("generated") else len(S.picture(ph, None, None)[1])
    return {"id": ph["id"], "original_name": ph["name"], "repr": "%s/photo/%s/" % (WEB, ph["id"]),
            "width": ph["width"], "height": ph["height"], "size": size}


def area_json(obj):
    return {"id": obj["id"], "name": obj["name"]}


def location_json(loc):
    city = S.get("city", loc["city"])
    return {"id": loc["id"], "city": area_json(city), "capital": area_json(city), "repr": loc["repr"]}


def category_json(cid, depth=1):
    c = S.get("category", cid)
    parent = c["parent"]
    if parent is not None and depth > 0:
        parent = category_json(parent, depth - 1)
    return {"id": c["id"], "name": c["name"], "parent": parent,
            "childrens": [x["id"] for x in S.all("category") if x["parent"] == c["id"]]}


def comments_of(resource_id):
    return sorted([c for c in S.all("comment") if c["resource"] == resource_id], key=lambda c: (c["date"], c["id"]))


def owner_json(oid):
    kind = S.kind_of(oid)
    if kind != "account":
        return {"id": oid, "nickname": "Удалённый пользователь"}
    a = S.get("account", oid)
    name = " ".join(x for x in (a.get("firstname"), a.get("surname")) if x)
    return {"id": a["id"], "login": a.get("login") or "", "nickname": name or a.get("login") or "Пользователь"}


def comment_json(c, expand):
    return {"id": c["id"], "text": c["text"], "creation_date": c["date"], "resource": c["resource"],
            "owner": owner_json(c["owner"]) if "owner" in expand else c["owner"]}


def news_json(n, notext=False):
    d = {"id": n["id"], "title": n["title"], "creation_date": n["date"], "author": n["author"],
         "comments_count": len(comments_of(n["id"])), "views_count": n["views"],
         "preview_photo": n["photos"][0] if n["photos"] else None, "photos": list(n["photos"]),
         "category": category_json(n["category"]), "locations": list(n["regions"])}
    if not notext:
        d["text"] = n["text"]
    return d


def likes_of(company):
    return company["likes"] + sum(1 for a in S.all("account") if a["votes"].get(company["id"]) is True)


def company_json(c, account, expand=()):
    d = {"id": c["id"], "name": c["name"], "legal_form": dict(c["legal_form"]), "description": c["description"],
         "is_favorite": bool(account and c["id"] in account["favorites"]),
         "is_subscribed": bool(account and c["id"] in account["subscriptions"]),
         "my_vote": account["votes"].get(c["id"]) if account else None,
         "logo": c["logo"], "web": list(c["web"]),
         "banners": ["%s/photo/%s/?orig=true" % (WEB, b) for b in c["banners"]],
         "chapters": list(c["chapters"]), "likes_count": likes_of(c),
         "comments_count": len(comments_of(c["id"])), "views_count": c["views"]}
    d["phones"] = [{"id": p["id"], "reprs": phone_reprs(p["phone"])} for p in c["phones"]] \
        if "phones" in expand else [p["id"] for p in c["phones"]]
    d["emails"] = [{"id": e["id"], "email": e["email"]} for e in c["emails"]] \
        if "emails" in expand else [e["id"] for e in c["emails"]]
    d["locations"] = [location_json(S.get("location", lid)) for lid in c["locations"]] \
        if "locations" in expand else list(c["locations"])
    return d


def chapter_json(ch):
    return {"id": ch["id"], "name": ch["name"], "parent": ch["parent"],
            "childrens": [x["id"] for x in S.all("chapter") if x["parent"] == ch["id"]]}


def journal_json(j):
    return {"id": j["id"], "title": j["title"], "number": j["number"], "pages": list(j["pages"]),
            "photo": j["pages"][0] if j["pages"] else None, "creation_date": j["date"], "journal_region": j["region"]}


def journal_region_json(r):
    loc = location_json(S.get("location", r["location"]))
    return {"id": r["id"], "name": loc["capital"]["name"], "location": loc}


def notification_json(n):
    resource = None
    if n.get("resource") is not None:
        if n["resource_type"] in ("comment_news", "comment_firm") and S.kind_of(n["resource"]) == "comment":
            resource = {"id": n["resource"], "resource": S.get("comment", n["resource"])["resource"]}
        else:
            resource = {"id": n["resource"]}
    return {"id": n["id"], "title": n["title"], "type": n["type"], "is_new": n["is_new"],
            "notification": n["text"], "link": n.get("link"), "promocode": n.get("promocode"),
            "resource_type": n.get("resource_type"), "resource": resource, "creation_date": n["date"]}


def media_json(m):
    if m["kind"] == "video":
        d = {"id": m["id"], "photo": m["photo"], "type": m["type"], "description": m["description"]}
        if m["type"] == "youtube":
            d["url"] = m["url"]                      # VideoContent reads url for youtube ...
        else:
            d["original_file"] = m["original_file"]  # ... and media-host.example/<original_file>/ otherwise
        return d
    return {"id": m["id"], "original_file": m["original_file"], "title": m["title"]}


def content_json(c, expand):
    items = []
    for item in c["contents"]:
        d = dict(item)
        for key in ("content_video", "content_audio"):
            if key in d and "contents." + key in expand:
                d[key] = media_json(S.get("media", d[key]))
        for key in ("content_video_gallery", "content_audio_gallery"):
            if key in d and "contents." + key in expand:
                d[key] = [media_json(S.get("media", x)) for x in d[key]]
        items.append(d)
    return {"status": "200", "id": c["id"], "name": c["name"], "contents": items}


def profile_json(a, expand):
    def ref(key, name, kind, full):
        oid = a.get(key)
        if oid is None or S.kind_of(oid) != kind:
            return None
        return full(S.get(kind, oid)) if name in expand else oid
    return {"status": "200", "id": a["id"], "login": a.get("login") or "", "firstname": a.get("firstname") or "",
            "surname": a.get("surname") or "", "birthdate": a.get("birthdate") or "", "sex": a.get("sex") or "",
            "default_city": ref("default_city", "default_city", "city", area_json),
            "contact_email": ref("contact_email", "contact_email", "email", lambda e: {"id": e["id"], "email": e["email"]}),
            "contact_phone": ref("phone", "contact_phone", "phone", lambda p: {"id": p["id"], "phone": p["phone"]}),
            "logo_profile": ref("logo_profile", "logo_profile", "photo", lambda ph: {"id": ph["id"], "photo": photo_info(ph)}),
            "balance": a["balance"]}


# ---------------------------------------------------------------- /func/ procedures

def account_by_phone(phone):
    for p in S.all("phone"):
        if p["phone"] == phone and S.kind_of(p["account"]) == "account":
            return S.get("account", p["account"])
    return None


def check_phone(raw):
    d = digits(raw)
    if len(d) == 11 and d[0] == "8":
        d = "7" + d[1:]
    if len(d) != 11 or d[0] != "7":
        raise attr_error(phone="Неверный формат номера телефона: нужно 11 цифр, начиная с 7")
    return d


def send_code(account):
    account["reg_code"] = "%05d" % RNG.randrange(100000)
    S.sms(S.get("phone", account["phone"])["phone"], "Код подтверждения регистрации: %s" % account["reg_code"])


def proc_reg_phone(p, flat):
    phone = check_phone(p.get("phone"))
    a = account_by_phone(phone)
    if a is None:
        a = S.new("account", login=None, password=None, phone=None, firstname="", surname="", birthdate="", sex="",
                  default_city=None, contact_email=None, logo_profile=None, emails=[], favorites=[],
                  subscriptions=[], votes={}, balance=0, used_promocodes=[], reg_code=None, temp_hash=None,
                  created=int(time.time()))
        a["phone"] = S.new("phone", phone=phone, account=a["id"])["id"]
    send_code(a)
    return {"status": "200", "is_new": a.get("login") is None, "account_id": str(a["id"])}


def proc_reg_phone_resend_sms(p, flat):
    a = account_by_phone(check_phone(p.get("phone")))
    if a is None:
        raise not_found("Номер телефона не зарегистрирован")
    send_code(a)
    return {"status": "200", "is_new": a.get("login") is None, "account_id": str(a["id"])}


def proc_check_reg_code(p, flat):
    a = account_by_phone(check_phone(p.get("phone")))
    if a is None:
        raise not_found("Номер телефона не зарегистрирован")
    if not a.get("reg_code") or (p.get("code") or "").strip() != a["reg_code"]:
        raise attr_error(code="Неверный код подтверждения")
    a["reg_code"] = None
    a["temp_hash"] = secrets.token_hex(16)
    return {"status": "200", "account_id": str(a["id"]), "temporary_hash": a["temp_hash"]}


def proc_delete_phone(p, flat):
    flat[0] = True
    if p.get("code") != "Remove me, please!":
        raise permission("Неверный код удаления телефона")
    a = account_by_phone(check_phone(p.get("phone")))
    if a is None:
        raise not_found("Номер телефона не зарегистрирован")
    delete_account(a)
    return {"status": "200"}


def proc_get_hash(p, flat):
    login, password = (p.get("login") or "").strip(), p.get("password") or ""
    tmp = (p.get("temporary_hash") or "").strip()
    if tmp:
        a = account_by_phone(digits(p.get("phone")))
        if a is None or not a.get("temp_hash") or a["temp_hash"] != tmp:
            raise permission("Временный ключ недействителен: подтвердите номер телефона ещё раз")
        errors = {}
        if not re.fullmatch(r"[\w.\-]{3,32}", login):
            errors["login"] = "Логин: от 3 до 32 букв, цифр, знаков _ . -"
        elif any(norm(o.get("login")) == norm(login) for o in S.all("account") if o["id"] != a["id"]):
            errors["login"] = "Логин %s уже занят" % login
        if len(password) < 4:
            errors["password"] = "Пароль должен быть не короче 4 символов"
        if errors:
            raise attr_error(**errors)
        first_time = a.get("login") is None
        a["login"], a["password"], a["temp_hash"] = login, password, None
        if first_time:
            S.new("notification", account=a["id"], type="discount", title="Добро пожаловать!",
                  text="Спасибо за регистрацию. Активируйте промокод WELCOME50 и получите 50 бонусов.",
                  resource_type="promocode", promocode="WELCOME50", is_new=True, date=int(time.time()))
    else:
        a = next((o for o in S.all("account") if o.get("password") is not None and login
                  and (norm(o.get("login")) == norm(login) or S.get("phone", o["phone"])["phone"] == digits(login))), None)
        if a is None or a["password"] != password:
            raise permission("Неверный логин или пароль")
    return {"status": "200", "hash": S.issue_hash(a), "account_id": str(a["id"]), "expires_in": int(S.ttl)}


def proc_send_sms(p, flat):
    a = S.session(p)
    own = S.get("phone", a["phone"])
    if not blank(p.get("phone")) and str(p["phone"]).strip() not in (str(own["id"]), own["phone"]):
        raise permission("Телефон отправителя не принадлежит пользователю")
    errors = {}
    abonent = digits(p.get("abonent"))
    if not 10 <= len(abonent) <= 15:
        errors["abonent"] = "Неверный номер получателя"
    message = p.get("message") or ""
    if not message.strip():
        errors["message"] = "Текст сообщения не может быть пустым"
    elif len(message) > 480:
        errors["message"] = "Сообщение длиннее 480 символов"
    if errors:
        raise attr_error(**errors)
    S.sms(abonent, message)
    return {"status": "200", "abonent": abonent}


def proc_get_profile(p, flat):
    return profile_json(S.session(p), expand_set(p))


def proc_get_notifications(p, flat):
    a = S.session(p)
    mine = sorted([n for n in S.all("notification") if n["account"] == a["id"]], key=lambda n: (-n["date"], -n["id"]))
    count_new = sum(1 for n in mine if n["is_new"])
    if (p.get("only_count") or "").lower() == "true":
        return {"status": "200", "count_new": count_new, "count": len(mine)}
    kind = p.get("notify_type")
    if not blank(kind):
        if kind not in ("discount", "comments", "firms"):
            raise attr_error(notify_type="Неизвестный тип уведомлений")
        mine = [n for n in mine if n["type"] == kind]
    items, total = page(mine, p, 20)
    return {"status": "200", "count": total, "count_new": count_new, "notifications": [notification_json(n) for n in items]}


def proc_get_promo_info(p, flat):
    a = S.session(p)
    return {"status": "200", "balance": a["balance"], "used_promocodes": list(a["used_promocodes"])}


def proc_activate_promocode_ext(p, flat):
    a = S.session(p)
    code = (p.get("code") or "").strip().upper()
    if not code:
        raise attr_error(code="Введите промокод")
    if code not in S.promocodes:
        raise attr_error(code="Промокод %s не найден" % code)
    if code in a["used_promocodes"]:
        raise attr_error(code="Промокод %s уже активирован" % code)
    a["used_promocodes"].append(code)
    a["balance"] += S.promocodes[code]
    return {"status": "200", "amount": S.promocodes[code], "balance": a["balance"]}


def region_filter(location_id):
    """Journal region ids selected by a location_id that names a journal region or its location."""
    if blank(location_id):
        return None
    try:
        lid = int(str(location_id).strip())
    except ValueError:
        raise attr_error(location_id="Неверный регион")
    found = {r["id"] for r in S.all("journal_region") if lid in (r["id"], r["location"])}
    return found


def category_tree(kind, cid):
    ids, todo = set(), [cid]
    while todo:
        x = todo.pop()
        ids.add(x)
        todo += [c["id"] for c in S.all(kind) if c["parent"] == x]
    return ids


def proc_get_journal_news(p, flat):
    items = S.all("news")
    regions = region_filter(p.get("location_id"))
    if regions is not None:
        items = [n for n in items if regions & set(n["regions"])]
    if not blank(p.get("category_id")):
        cats = category_tree("category", S.get("category", p["category_id"], "Рубрика не найдена")["id"])
        items = [n for n in items if n["category"] in cats]
    if (p.get("popular") or "").lower() == "true":
        items.sort(key=lambda n: (-n["views"], -n["date"], -n["id"]))
    else:
        items.sort(key=lambda n: (-n["date"], -n["id"]))
    got, total = page(items, p, 15)
    notext = (p.get("notext") or "").lower() == "true"
    return {"status": "200", "count": total, "news": [news_json(n, notext) for n in got]}


def proc_get_chapter_list(p, flat):
    parent = None if blank(p.get("parent")) else S.get("chapter", p["parent"], "Раздел не найден")["id"]
    chapters = sorted([c for c in S.all("chapter") if c["parent"] == parent], key=lambda c: norm(c["name"]))
    return {"status": "200", "count": len(chapters), "chapters": [chapter_json(c) for c in chapters]}


def companies_sorted(items):
    return sorted(items, key=lambda c: norm(c["name"]))


def proc_get_positions(p, flat):
    a = S.session(p, required=False)
    if blank(p.get("category")):
        raise attr_error(category="Не указан раздел каталога")
    cats = category_tree("chapter", S.get("chapter", p["category"], "Раздел не найден")["id"])
    items = companies_sorted([c for c in S.all("company") if cats & set(c["chapters"])])
    got, total = page(items, p, 10)
    return {"status": "200", "count": total, "positions": [company_json(c, a) for c in got]}


def proc_get_top_positions(p, flat):
    a = S.session(p, required=False)
    items = sorted(S.all("company"), key=lambda c: (-likes_of(c), -c["views"], norm(c["name"])))[:10]
    return {"status": "200", "count": len(items), "positions": [company_json(c, a) for c in items]}


def check_entity(p):
    if (p.get("entity") or "firms") != "firms":
        raise ApiError("AttributeError", "Неизвестный тип объекта: %s" % p.get("entity"))


def proc_get_favorites(p, flat):
    a = S.session(p)
    check_entity(p)
    items = [S.get("company", cid) for cid in reversed(a["favorites"]) if S.kind_of(cid) == "company"]
    got, total = page(items, p, 10)
    return {"status": "200", "count": total, "favorites": [company_json(c, a) for c in got]}


def toggle(p, flat, field, word_add, word_remove):
    flat[0] = True
    a = S.session(p)
    check_entity(p)
    c = S.get("company", p.get("id"), "Компания не найдена")
    action = p.get("action")
    if action == word_add:
        if c["id"] not in a[field]:
            a[field].append(c["id"])
    elif action == word_remove:
        if c["id"] in a[field]:
            a[field].remove(c["id"])
    else:
        raise ApiError("AttributeError", "Неизвестное действие: %s" % action)
    return {"status": "200", "count": len(a[field]), "id": c["id"], "state": c["id"] in a[field]}


def proc_set_favorites(p, flat):
    return toggle(p, flat, "favorites", "add", "remove")


def proc_subscribe_news(p, flat):
    return toggle(p, flat, "subscriptions", "add", "remove")


def proc_resource_vote(p, flat):
    flat[0] = True
    a = S.session(p)
    check_entity(p)
    c = S.get("company", p.get("id"), "Компания не найдена")
    if p.get("action") not in ("like", "dislike"):
        raise ApiError("AttributeError", "Неизвестное действие: %s" % p.get("action"))
    a["votes"][c["id"]] = p["action"] == "like"
    return {"status": "200", "count": likes_of(c), "likes_count": likes_of(c), "my_vote": a["votes"][c["id"]]}


def proc_get_taxi_number(p, flat):
    flat[0] = True
    firm = S.get("company", p.get("firm_id"), "Компания не найдена")
    taxi = S.taxi.get(str(p.get("city_id") or "").strip())
    if not taxi:
        return {"status": "200", "phone": "", "message": "В этом городе нет службы такси-партнёра", "firm_id": firm["id"]}
    return {"status": "200", "phone": taxi["phone"], "name": taxi["name"], "firm_id": firm["id"],
            "message": "%s: %s" % (taxi["name"], phone_reprs(taxi["phone"])[2])}


def proc_get_banners(p, flat):
    place = None if blank(p.get("place")) else int_param(p, "place", 0)
    location = None if blank(p.get("location")) else int_param(p, "location", 0)
    fmt = p.get("format") if re.fullmatch(r"\d+x\d+", p.get("format") or "") else None
    items = [b for b in S.all("banner") if (place is None or b["place"] == place)
             and (location is None or not b["locations"] or location in b["locations"])]
    items.sort(key=lambda b: b["id"])
    return {"status": "200", "count": len(items), "banners": [
        {"id": b["id"], "title": b["title"], "description": b["description"], "link": b["link"],
         "photo": "%s/photo/%s/?orig=true%s" % (WEB, b["photo"], "&format=" + fmt if fmt else "")} for b in items]}


def proc_get_vuforia_settings(p, flat):
    keys = S.vuforia.get(p.get("code") or "")
    if not keys:
        raise not_found("Неизвестный код настроек Vuforia")
    return {"status": "200", "access_key": keys["access_key"], "secret_key": keys["secret_key"]}


PROCS = {name[5:]: fn for name, fn in globals().items() if name.startswith("proc_")}


# ---------------------------------------------------------------- other routes

def delete_account(a):
    for oid in [a["phone"]] + a["emails"]:
        S.delete(oid)
    for n in S.all("notification"):
        if n["account"] == a["id"]:
            S.delete(n["id"])
    for h in [h for h, s in S.hashes.items() if s["account"] == a["id"]]:
        del S.hashes[h]
    S.delete(a["id"])


def expire_hash(p):
    """Not the shop API: ends a session now, as its lifetime would, so a test can meet an expired hash."""
    s = S.hashes.get((p.get("hash") or "").strip())
    if s is None:
        raise ApiError("APIWrongKeyError", "Неверный ключ сессии")
    s["expires"] = min(s["expires"], time.time())
    return {"status": "200", "expires": s["expires"]}


def search(p):
    obj = p.get("obj")
    words = norm(p.get("q")).split()
    if obj == "firms":
        a = S.session(p, required=False)
        items = [c for c in companies_sorted(S.all("company"))
                 if words and all(w in norm(c["name"] + " " + strip_tags(c["description"])) for w in words)]
        got, total = page(items, p, 10, "count" if "count" in p else "limit")
        return {"status": "200", "count": total, "results": [
            {"resource_id": c["id"], "resource_type": "firm", "resource": company_json(c, a)} for c in got]}
    if obj == "news":
        items = S.all("news")
        attrs = dict(part.split(":", 1) for part in (p.get("attrs") or "").split(";") if ":" in part)
        regions = region_filter(attrs.get("locations"))
        if regions is not None:
            items = [n for n in items if regions & set(n["regions"])]
        items = sorted([n for n in items if words and all(w in norm(n["title"] + " " + strip_tags(n["text"])) for w in words)],
                       key=lambda n: (-n["date"], -n["id"]))
        got, total = page(items, p, 15, "count" if "count" in p else "limit")
        return {"status": "200", "count": total, "results": [
            {"resource_id": n["id"], "resource_type": "news", "caption": n["title"],
             "description": strip_tags(n["text"])[:200], "creation_date": n["date"],
             "thumb_url": "%s/photo/%s/?orig=true" % (WEB, n["photos"][0]) if n["photos"] else "",
             "resource": news_json(n, notext=True)} for n in got]}
    raise attr_error(obj="Неизвестный тип объекта поиска: %s" % obj)


def put_me(p, a):
    errors, city, logo, email = {}, None, None, None
    if not blank(p.get("birthdate")):
        try:
            datetime.datetime.strptime(p["birthdate"].strip(), "%d.%m.%Y")
        except ValueError:
            errors["birthdate"] = "Дата рождения должна быть в формате ДД.ММ.ГГГГ"
    if "sex" in p and p["sex"] not in ("male", "female"):
        errors["sex"] = "Пол: male или female"
    for key, kind, msg in (("default_city", "city", "Город не найден"), ("logo_profile", "photo", "Фотография не найдена"),
                           ("contact_email", "email", "Адрес электронной почты не найден")):
        if not blank(p.get(key)):
            try:
                obj = S.get(kind, p[key])
                if kind == "email" and obj["account"] != a["id"]:
                    raise not_found()
            except ApiError:
                errors[key] = msg
    if errors:
        raise attr_error(**errors)
    for key in ("firstname", "surname", "birthdate", "sex"):
        if key in p and p[key] is not None:
            a[key] = p[key].strip()
    for key in ("default_city", "logo_profile", "contact_email"):
        if not blank(p.get(key)):
            a[key] = int(str(p[key]).strip())
    return profile_json(a, {"default_city", "contact_email", "contact_phone", "logo_profile"})


def create_email(p, a):
    email = (p.get("email") or "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise attr_error(email="Некорректный адрес электронной почты")
    for eid in a["emails"]:
        e = S.get("email", eid)
        if e["email"].lower() == email.lower():
            return {"status": "200", "id": e["id"], "email": e["email"]}
    e = S.new("email", email=email, account=a["id"])
    a["emails"].append(e["id"])
    return {"status": "200", "id": e["id"], "email": e["email"]}


def create_comment(p, a):
    kind = S.kind_of(int(p["resource"])) if str(p.get("resource") or "").strip().isdigit() else None
    if kind not in ("news", "company"):
        raise ApiError("DoesNotExist", "Объект для комментария не найден", status="404")
    text = (p.get("text") or "").strip()
    if not text:
        raise ApiError("AttributeError", "Комментарий не может быть пустым")
    if len(text) > 2000:
        raise ApiError("AttributeError", "Комментарий длиннее 2000 символов")
    rid = int(p["resource"])
    others = {c["owner"] for c in comments_of(rid)} - {a["id"]}
    c = S.new("comment", resource=rid, owner=a["id"], text=text, date=int(time.time()))
    target = S.get(kind, rid)
    label = target["title"] if kind == "news" else target["name"]
    for oid in sorted(others):
        if S.kind_of(oid) == "account":
            S.new("notification", account=oid, type="comments", title="Новый комментарий",
                  text="%s: «%s» — %s" % (owner_json(a["id"])["nickname"], label, text[:100]),
                  resource_type="comment_news" if kind == "news" else "comment_firm", resource=c["id"],
                  is_new=True, date=c["date"])
    return {"status": "200", "id": c["id"], "count": len(comments_of(rid)), "comment": comment_json(c, {"owner"})}


def upload_photo(headers, body, raw):
    portion_size, portion_from = headers.get("Portion-Size"), headers.get("Portion-From")
    if portion_size is not None or portion_from is not None:
        try:
            size, start = int(portion_size or len(raw)), int(portion_from or 0)
        except ValueError:
            raise ApiError("AttributeError", "Неверные заголовки Portion-Size / Portion-From")
        uid = headers.get("Upload-Id")
        if uid is None:
            if start != 0:
                raise ApiError("AttributeError", "Первая порция должна начинаться с 0")
            uid = secrets.token_hex(12)
            S.uploads[uid] = bytearray()
        buf = S.uploads.get(uid)
        if buf is None:
            raise not_found("Загрузка %s не найдена" % uid)
        if size != len(raw) or start != len(buf):
            raise ApiError("AttributeError", "Порция не совпадает: ожидалось начало %d, размер %d" % (len(buf), len(raw)))
        if len(buf) + len(raw) > UPLOAD_MAX:
            raise ApiError("AttributeError", "Файл слишком большой")
        buf += raw
        return {"status": "200", "hash": uid, "received": len(buf)}
    uid = (body.get("hash") or "").strip()
    buf = S.uploads.pop(uid, None)
    if buf is None:
        raise not_found("Загрузка %s не найдена" % uid)
    if not buf:
        raise ApiError("AttributeError", "Пустой файл")
    w, h, ctype = image_size(bytes(buf))
    ph = S.new("photo", name=(body.get("name") or "upload").strip() or "upload", width=w, height=h,
               content_type=ctype, data=bytes(buf), generated=False)
    return {"status": "200", "id": ph["id"], "photo": photo_info(ph)}


def get_object(oid, p):
    kind = S.kind_of(oid)
    expand = expand_set(p)
    if kind is None:
        raise not_found()
    obj = S.get(kind, oid)
    if kind == "news":
        obj["views"] += 1
        return dict(news_json(obj), status="200")
    if kind == "company":
        obj["views"] += 1
        return dict(company_json(obj, S.session(p, required=False), expand), status="200")
    if kind == "content":
        return content_json(obj, expand)
    if kind == "media":
        return dict(media_json(obj), status="200")
    if kind == "photo":
        return {"status": "200", "id": obj["id"], "photo": photo_info(obj)}
    if kind == "account":
        a = S.session(p, required=False)
        if a and a["id"] == oid:
            return profile_json(a, expand)
        return dict(owner_json(oid), status="200")
    if kind in ("notification", "email", "phone"):
        a = S.session(p)
        if obj["account"] != a["id"]:
            raise permission("Нет доступа к объекту")
        if kind == "notification":
            return dict(notification_json(obj), status="200")
        return {"status": "200", "id": obj["id"], kind: obj[kind]}
    shapes = {"journal": journal_json, "journal_region": journal_region_json, "chapter": chapter_json,
              "location": location_json, "category": lambda c: category_json(c["id"]),
              "comment": lambda c: comment_json(c, expand), "country": area_json, "region": area_json, "city": area_json,
              "company_phone": lambda x: {"id": x["id"], "reprs": phone_reprs(x["phone"])},
              "company_email": lambda x: {"id": x["id"], "email": x["email"]},
              "banner": lambda b: {k: b[k] for k in ("id", "title", "description", "photo", "link")}}
    return dict(shapes[kind](obj), status="200")


def route(method, parts, p, body, headers, raw):
    """Returns a dict (sent as JSON) or (content type, bytes)."""
    if not parts:
        return {"status": "200", "name": "shop API stand-in", "objects": len(S.objects)}
    head = parts[0]
    if parts == ["stand-in", "fail"]:
        # Test-only switch, not the shop API: the next `times` calls of `path` (and of `proc_name`, when given)
        # fail with HTTP 500, so that a test can follow the app's retry.
        FAILS.append(["/%s/" % "/".join(x for x in (p.get("path") or "").split("/") if x), p.get("proc_name"),
                      int_param(p, "times", 1)])
        return {"status": "200"}
    if head == "func" and len(parts) == 1:
        name = p.get("proc_name") or ""
        if name not in PROCS:
            raise not_found("Неизвестная процедура: %s" % name)
        flat = [False]
        try:
            return PROCS[name](p, flat)
        except ApiError as e:
            e.flat = flat[0]
            raise
    if head == "search" and len(parts) == 1:
        return search(p)
    if parts == ["stand-in", "expire_hash"]:
        return expire_hash(p)
    if head == "me" and len(parts) == 1:
        a = S.session(p)
        return put_me(p, a) if method in ("PUT", "POST") else profile_json(a, expand_set(p))
    if parts == ["create", "email"]:
        return create_email(p, S.session(p))
    if parts == ["create", "comment"]:
        try:
            return create_comment(p, S.session(p))
        except ApiError as e:
            e.flat = True
            raise
    if parts == ["list", "countries"]:
        items = sorted(S.all("country"), key=lambda c: norm(c["name"]))
        return {"status": "200", "count": len(items), "countries": [area_json(c) for c in items]}
    if parts == ["list", "journal_regions"]:
        items = sorted(S.all("journal_region"), key=lambda r: r["id"])
        return {"status": "200", "count": len(items), "journal_regions": [journal_region_json(r) for r in items]}
    if parts == ["upload", "photo"]:
        return upload_photo(headers, body, raw)
    if head == "photo" and len(parts) == 2:
        ph = S.get("photo", parts[1]) if parts[1].isdigit() else None
        if ph is None:
            raise not_found()
        size = int_param(p, "size", 0, 0, PHOTO_MAX)
        return S.picture(ph, size or None, p.get("format"))
    if head.isdigit():
        oid = int(head)
        if len(parts) == 1:
            if method == "DELETE":
                a = S.session(p)
                if S.kind_of(oid) != "account" or oid != a["id"]:
                    raise permission("Удалить можно только свой аккаунт")
                delete_account(a)
                return {"status": "200", "id": str(oid)}
            if method in ("PUT", "POST"):
                a = S.session(p)
                n = S.get("notification", oid, "Уведомление не найдено")
                if n["account"] != a["id"]:
                    raise permission("Нет доступа к уведомлению")
                if "is_new" in p:
                    n["is_new"] = str(p["is_new"]).lower() == "true"
                return dict(notification_json(n), status="200")
            return get_object(oid, p)
        sub = parts[1] if len(parts) == 2 else None
        if sub == "comments":
            if S.kind_of(oid) not in ("news", "company"):
                raise not_found()
            items, total = page(comments_of(oid), p, 1000)
            return {"status": "200", "count": total, "comments": [comment_json(c, expand_set(p)) for c in items]}
        if sub == "journals":
            S.get("journal_region", oid, "Регион журнала не найден")
            items = sorted([j for j in S.all("journal") if j["region"] == oid], key=lambda j: (-j["number"], -j["id"]))
            return {"status": "200", "count": len(items), "journals": [journal_json(j) for j in items]}
        if sub == "regions":
            S.get("country", oid, "Страна не найдена")
            items = sorted([r for r in S.all("region") if r["country"] == oid], key=lambda r: norm(r["name"]))
            return {"status": "200", "count": len(items), "regions": [area_json(r) for r in items]}
        if sub == "cities":
            S.get("region", oid, "Регион не найден")
            items = sorted([c for c in S.all("city") if c["region"] == oid], key=lambda c: norm(c["name"]))
            return {"status": "200", "count": len(items), "cities": [area_json(c) for c in items]}
    if len(parts) == 1 and head in S.media_files:
        return S.media_files[head]
    return None


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ShopApiStandIn/1.0"
    timeout = 120

    def do_GET(self):
        self.handle_any("GET")

    do_POST = lambda self: self.handle_any("POST")
    do_PUT = lambda self: self.handle_any("PUT")
    do_DELETE = lambda self: self.handle_any("DELETE")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def handle_any(self, method):
        url = urlsplit(self.path)
        raw = self.read_body()
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        body = {}
        is_portion = "Portion-Size" in self.headers or "Portion-From" in self.headers
        if raw and not is_portion:
            ctype = (self.headers.get("Content-Type") or "").lower()
            try:
                if "x-www-form-urlencoded" in ctype:
                    body = dict(parse_qsl(raw.decode("utf-8"), keep_blank_values=True))
                else:
                    loaded = json.loads(raw.decode("utf-8"))
                    body = {k: (v if isinstance(v, str) or v is None else json.dumps(v) if isinstance(v, (dict, list))
                                else str(v).lower() if isinstance(v, bool) else str(v))
                            for k, v in loaded.items()} if isinstance(loaded, dict) else {}
            except (ValueError, UnicodeDecodeError):
                body = {}
        params.update(body)
        parts = [x for x in url.path.split("/") if x]
        status = 200
        try:
            with S.lock:
                fail = failing(url.path, params)
                result = None if fail else route(method, parts, params, body, self.headers, raw)
            if fail:
                status, result = 500, {"status": "500", "type": "ServerError", "errors": "Внутренняя ошибка сервера"}
            elif result is None:
                status, result = 404, {"status": "404", "type": "DoesNotExist", "errors": "Адрес %s не найден" % url.path}
        except ApiError as e:
            result = {"status": e.status, "type": e.type}
            result["errors"] = {"type": e.type, "keys": e.keys} if e.keys and not getattr(e, "flat", False) else e.message
            if url.path.startswith("/photo/"):
                status = 404
        except Exception:
            traceback.print_exc()
            status, result = 500, {"status": "500", "type": "ServerError", "errors": "Внутренняя ошибка сервера"}
        if isinstance(result, dict):
            ctype, data = "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode("utf-8")
        else:
            ctype, data = result
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        line = re.sub(r"((?:password|temporary_hash)=)[^&\s]*", r"\1***", fmt % args)
        sys.stderr.write("[%s] %s %s\n" % (self.server.label, self.address_string(), line))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True
    tls = None

    def finish_request(self, request, client_address):
        if self.tls is None:
            return super().finish_request(request, client_address)
        request.settimeout(30)
        try:
            conn = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write("[https] handshake failed from %s: %s\n" % (client_address[0], e))
            return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            conn.close()


def make_tls(out, hosts_ip):
    key, crt, jks = (os.path.join(out, n) for n in ("server.key", "server.crt", "truststore.jks"))
    san = ",".join(["DNS:" + n for n in HOST_NAMES + ["localhost"]] + ["IP:127.0.0.1"])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
                    "-keyout", key, "-out", crt, "-subj", "/CN=shop-api-stand-in/O=Shop API stand-in",
                    "-addext", "subjectAltName=" + san, "-addext", "extendedKeyUsage=serverAuth"],
                   check=True, capture_output=True)
    if os.path.exists(jks):
        os.remove(jks)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "shop-api-stand-in", "-file", crt,
                    "-keystore", jks, "-storetype", "JKS", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(out, "hosts"), "w") as f:
        f.write("".join("%s %s\n" % (hosts_ip, n) for n in HOST_NAMES + ["localhost"]))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    return ctx


def main():
    global S
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the shop API server (not the real one).")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--out", default="target/server")
    ap.add_argument("--outbox", default=None, help="SMS outbox file (default <out>/outbox.txt)")
    ap.add_argument("--hash-ttl", type=float, default=3600, help="session hash lifetime, seconds")
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()
    os.makedirs(args.out, exist_ok=True)
    outbox = args.outbox or os.path.join(args.out, "outbox.txt")
    os.makedirs(os.path.dirname(os.path.abspath(outbox)), exist_ok=True)
    with open(args.data, encoding="utf-8") as f:
        S = Store(json.load(f), args.hash_ttl, outbox)
    hosts_ip = args.host if re.fullmatch(r"\d+\.\d+\.\d+\.\d+", args.host) and args.host != "0.0.0.0" else "127.0.0.1"
    ctx = make_tls(args.out, hosts_ip)
    servers = []
    for label, port, tls in (("http", args.http_port, None), ("https", args.https_port, ctx)):
        srv = Server((args.host, port), Handler)
        srv.tls, srv.label = tls, label
        servers.append(srv)
        threading.Thread(target=srv.serve_forever, daemon=True, name=label).start()
    sys.stderr.write("stand-in shop API: http %s:%d, https %s:%d, out %s, outbox %s\n"
                     % (args.host, args.http_port, args.host, args.https_port, args.out, outbox))
    print("ready", flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        for srv in servers:
            srv.shutdown()


if __name__ == "__main__":
    main()
