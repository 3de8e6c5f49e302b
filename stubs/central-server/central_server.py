#!/usr/bin/env python3
"""Stand-in for the app's central server (the real one is not available): Python 3 standard library
only, HTTPS on localhost port 443 (`--port N` for another), state in memory, seeded from
catalogue.json beside this file. Start: `python3 stubs/central-server/central_server.py`.

Certificate and JVM trust store beside it were made once with:
  openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj /CN=localhost -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout k -out c && cat c k > localhost.pem && keytool -importcert -noprompt -alias localhost -file c -keystore truststore.p12 -storetype PKCS12 -storepass changeit

Routes. Success is always 200 with a JSON object. Auth = "Authorization: Bearer <token>" from a session;
a missing/unknown token gives 401 {"error"}. Other errors: 400 {"errors": {field: [msg]}} (msg among
"required" "too long" "too short" "out of range" "too large" "invalid" "taken") or {"error"}, 403 {"error"}
(not yours / not allowed), 404 {"error"}. Timestamps: "yyyy-MM-dd HH:mm:ss.SSSSSS" from a monotonic clock.
<profile> = {id, username, name, avatar_image, is_public, is_verified, created_at, followee_state (viewer
follows them), follower_state (they follow viewer)}; states "none" "pending" "accepted" "unfollowed".
  POST   /v1/users                  none   {username, email_address, password} -> {"session": {token, user_id}}; 400 errors
  POST   /v1/sessions               none   {username, password} -> {"session": {token, user_id}}; 400 errors, 401 bad credentials
  DELETE /v1/sessions               Bearer -> {}
  POST   /v1/sync                   Bearer if user tables/PUT  body of remote/CentralServerSyncRequestBody -> one key per requested
         table (rows changed since its last_synchronized_at; all when none sent), "shared_syncs": [{table_name,
         last_synchronized_at}], "user_syncs": [{user_id, table_name, last_synchronized_at}], "wall_rejections" and
         "wall_expungement_rejections": [{wall_uuid, rejection_reason_code}], "_complete": true. Rows use the SQLite
         column names; climbs/draft_climbs rows carry "placements": [{placement_id, placement_role_id, frame}], walls
         carry "set_ids", circuits carry ordered "climb_uuids", users rows are {id, username, permissions}. Pushed walls
         accepted come back in "walls" with created_at; codes: 1 missing/invalid field, 2 name already used by the
         user, 3 not the user's. Expungements: accepted ones come back in "wall_expungements" {wall_uuid, user_id,
         created_at}; codes 1 unknown wall, 3 not the user's.
  GET    /v1/users/{id}/logbook?types=ascent,bid  Bearer -> {"logbook": [{"_type": "ascent"|"bid", ...row}]} newest first; 403 private
  GET    /v1/users/{id}/follows?type=followers|followees  Bearer -> {"follows": [<profile>]} (accepted only); 403 private
  GET    /v2/users/{id}/profile     Bearer -> {"profile": <profile> + instagram_username, social {followees_accepted,
         followers_accepted, followers_pending}, gym {user_id, address1..longitude}, email_address (own only), and when
         visible logbook {count}, beta_links {count}, walls [wall rows], circuits [{uuid, name, description, color, count,
         is_public, is_listed, user_id, created_at}]}; 404
  POST   /v2/users/{id}/profile     Bearer multipart: name, email_address, instagram_username, is_public, avatar (JPEG
         file or "null"), _update_gym + gym_user_id, gym_address1..gym_longitude -> {}; 400 {"errors"}; 403 not own
  GET    /img/{path}                none   -> stored avatar JPEG bytes; 404
  PUT    /v1/follows                Bearer {followee_id, follower_id, state} -> {"follow": {followee_id, follower_id, state,
         created_at}}; a follow of a private user becomes "pending"; the followee may set "accepted" or "unfollowed"
  GET    /v1/explore?q=&type=       Bearer -> {"results": [{"_type": "profile", ...<profile>}]}; type "profile" (default) or "gym"
  GET    /v1/notifications?before=&after=  Bearer -> {"notifications": [{"_type": "follow", ...<profile> of the
         follower, created_at of the follow}]} newest first, 20 a page, created_at < before / > after
  PUT    /v1/ascents/{uuid}         Bearer {uuid, climb_uuid, angle, is_mirror, user_id, attempt_id, bid_count, quality,
         difficulty, is_benchmark, comment, climbed_at} -> {"events": [{"_type": "ascent_saved", "ascent": row+created_at,is_listed}]}
  DELETE /v1/ascents/{uuid}         Bearer -> {"events": [{"_type": "ascent_delisted", "ascent_uuid"}]}
  PUT    /v1/bids/{uuid}            Bearer {uuid, user_id, climb_uuid, angle, is_mirror, bid_count, comment, climbed_at}
         -> {"events": [{"_type": "bid_saved", "bid": row+created_at,is_listed}]}
  DELETE /v1/bids/{uuid}            Bearer -> {"events": [{"_type": "bid_delisted", "bid_uuid"}]}
  PUT    /v1/climbs/{uuid}          Bearer {layout_id, name, description, is_draft, frames_count, frames_pace, placements:
         [{placement_id, placement_role_id, frame}]} -> {"climb": climbs row} (setter, hsm, edges computed); routes need "set_route"
  DELETE /v1/climbs/{uuid}          Bearer -> {} (setter or "delist_climb"; sets is_listed false)
  GET    /v1/climbs/{uuid}/info?angle=N  Bearer -> {"climb_info": {climb_uuid, angle, ascensionist_count, quality_average,
         difficulty_average, benchmark_difficulty, difficulties: [{difficulty, count}]}}
  PUT    /v1/tags                   Bearer {entity_uuid, user_id, name, is_listed} -> {"tag": row}
  PUT    /v1/circuits/{uuid}        Bearer {uuid, name, description, color, is_public} (user: the session's) -> {"events": [{"_type":
         "circuit_saved", "circuit": {uuid, user_id, name, description, color, is_public, is_listed, created_at, climb_uuids}}]}
  DELETE /v1/circuits/{uuid}        Bearer -> {"events": [{"_type": "circuit_delisted", "circuit_uuid"}]}
  GET    /v1/circuits/{uuid}        Bearer -> {"circuit": circuit}; 404 unknown, delisted, or another's private one
  PUT    /v1/climbs/{uuid}/circuits Bearer {circuit_uuids} -> {"events": [circuit_saved for each changed circuit]}
  PUT    /v1/circuits/{uuid}/climbs Bearer {climb_uuids} -> {"events": [circuit_saved]}
  GET    /v1/exhibits?serial_number=&before=&after=  Bearer -> {"exhibits": [{climb_uuid, serial_number, created_at}]} newest first, 20 a page
  POST   /v1/exhibits               Bearer {climb_uuid, serial_number} -> {"exhibit": {...}}
  GET    /v1/pins?types=gym         none   -> {"gyms": [{id, username, name, latitude, longitude}]}
  GET    /v1/news                   none   -> {"news": [{id, title, body, link, created_at}]}
  POST   /v1/climb_reports          Bearer {user_id, climb_uuid, message} -> {}
  POST   /v1/beta_link_reports      Bearer {user_id, link, message} -> {}
  POST   /_reset                    none   -> {} (tests only: data back to the seed, seeded users stay signed in)
"""
import datetime
import json
import os
import re
import secrets
import socket
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEED_AT = "2000-01-01 00:00:00.000000"
SHARED_TABLES = ["products", "product_sizes", "holes", "leds", "products_angles", "layouts",
                 "product_sizes_layouts_sets", "placements", "holds", "shapes", "sets", "placement_roles",
                 "climbs", "climb_stats", "beta_links", "attempts", "kits"]
USER_TABLES = ["users", "walls", "wall_expungements", "draft_climbs", "ascents", "bids", "tags", "circuits"]
WALL_KEYS = ["uuid", "user_id", "name", "product_id", "is_adjustable", "angle", "layout_id", "product_size_id",
             "hsm", "set_ids"]
ASCENT_KEYS = ["uuid", "climb_uuid", "angle", "is_mirror", "user_id", "attempt_id", "bid_count", "quality",
               "difficulty", "is_benchmark", "comment", "climbed_at"]
BID_KEYS = ["uuid", "user_id", "climb_uuid", "angle", "is_mirror", "bid_count", "comment", "climbed_at"]
GYM_KEYS = ["address1", "address2", "city", "province", "country", "postal_code", "phone_number", "email_address",
            "homepage_url", "latitude", "longitude"]
PAGE = 20
LOCK = threading.RLock()
_last_time = [datetime.datetime(2000, 1, 1)]


def now():
    """Server clock: never repeats and never goes back, so "changed since" comparisons on the text hold."""
    t = datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)
    if t <= _last_time[0]:
        t = _last_time[0] + datetime.timedelta(microseconds=1)
    _last_time[0] = t
    return t.strftime("%Y-%m-%d %H:%M:%S.%f")


class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def fail(status, message):
    raise HttpError(status, {"error": message})


def invalid(errors):
    raise HttpError(400, {"errors": errors})


def public(row):
    """A row as sent: internal keys (leading "_") left out."""
    return {k: v for k, v in row.items() if not k.startswith("_")}


class State:
    def __init__(self):
        with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
            seed = json.load(f)
        self.tables = {t: [dict(r, _at=SEED_AT) for r in seed[t]] for t in SHARED_TABLES}
        self.users = {u["id"]: dict(u, _at=SEED_AT) for u in seed["users"]}
        self.default_permissions = seed["default_permissions"]
        self.walls = {w["uuid"]: dict(w, rejection_reason_code=None, _at=SEED_AT) for w in seed["walls"]}
        self.expungements = {}
        self.ascents = {a["uuid"]: dict(a, _at=SEED_AT) for a in seed["ascents"]}
        self.bids = {b["uuid"]: dict(b, _at=SEED_AT) for b in seed["bids"]}
        self.follows = {(f["follower_id"], f["followee_id"]): dict(f) for f in seed["follows"]}
        self.circuits = {c["uuid"]: dict(c, _at=SEED_AT) for c in seed["circuits"]}
        self.tags = {(t["entity_uuid"], t["user_id"], t["name"]): dict(t, _at=SEED_AT) for t in seed["tags"]}
        self.exhibits = [dict(e) for e in seed["exhibits"]]
        self.news = seed["news"]
        self.sessions, self.images, self.reports = {}, {}, []

    def row(self, table, **match):
        return next((r for r in self.tables[table] if all(r.get(k) == v for k, v in match.items())), None)

    def climb(self, uuid):
        return self.row("climbs", uuid=uuid)


S = State()


# ----------------------------------------------------------------------------------------------- helpers

def body_fields(body, keys):
    missing = {k: ["required"] for k in keys if body.get(k) is None}
    if missing:
        invalid(missing)


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


def follow_state(follower_id, followee_id):
    f = S.follows.get((follower_id, followee_id))
    return f["state"] if f else "none"


def can_see(viewer, user):
    return user["is_public"] or viewer["id"] == user["id"] or follow_state(viewer["id"], user["id"]) == "accepted"


def summary(user, viewer):
    s = {k: user[k] for k in ("id", "username", "name", "avatar_image", "is_public", "is_verified", "created_at")}
    s["followee_state"] = follow_state(viewer["id"], user["id"])
    s["follower_state"] = follow_state(user["id"], viewer["id"])
    return s


def wall_row(w):
    r = public(w)
    if r.get("serial_number") is None:
        r.pop("serial_number", None)
    return r


def user_or_404(uid):
    try:
        return S.users[int(uid)]
    except (KeyError, ValueError):
        fail(404, "no such user")


def visible_user(viewer, uid):
    user = user_or_404(uid)
    if not can_see(viewer, user):
        fail(403, "private profile")
    return user


def new_session(user):
    token = secrets.token_hex(16)
    S.sessions[token] = user["id"]
    return {"session": {"token": token, "user_id": user["id"]}}


def text_errors(value, limit, required=False):
    if value is None or str(value).strip() == "":
        return ["required"] if required else []
    return ["too long"] if len(str(value)) > limit else []


def page(rows, query, key="created_at"):
    before, after = query.get("before"), query.get("after")
    rows = [r for r in rows if (before is None or r[key] < before) and (after is None or r[key] > after)]
    return sorted(rows, key=lambda r: r[key], reverse=True)[:PAGE]


# ----------------------------------------------------------------------------------------------- sessions

def sign_up(req):
    b = req.json()
    errors = {}
    username = (b.get("username") or "").strip()
    errors["username"] = text_errors(username, 32, required=True)
    if username and not re.fullmatch(r"[A-Za-z0-9_.]+", username):
        errors["username"].append("invalid")
    if any(u["username"].lower() == username.lower() for u in S.users.values()):
        errors["username"].append("taken")
    email = (b.get("email_address") or "").strip()
    errors["email_address"] = text_errors(email, 64, required=True) or ([] if "@" in email else ["invalid"])
    password = b.get("password") or ""
    errors["password"] = ["required"] if not password else (["too short"] if len(password) < 6 else [])
    errors = {k: v for k, v in errors.items() if v}
    if errors:
        invalid(errors)
    uid = max(S.users) + 1
    S.users[uid] = {"id": uid, "username": username, "password": password, "email_address": email, "name": None,
                    "instagram_username": None, "is_public": True, "is_verified": False, "avatar_image": None,
                    "created_at": now(), "permissions": list(S.default_permissions), "gym": None, "_at": now()}
    return new_session(S.users[uid])


def sign_in(req):
    b = req.json()
    missing = {k: ["required"] for k in ("username", "password") if not b.get(k)}
    if missing:
        invalid(missing)
    user = next((u for u in S.users.values() if u["username"].lower() == str(b["username"]).lower()), None)
    if user is None or user["password"] != b["password"]:
        fail(401, "invalid username or password")
    return new_session(user)


def sign_out(req):
    req.user()
    S.sessions.pop(req.token, None)
    return {}


# ----------------------------------------------------------------------------------------------- sync

def wall_rejection(user, w):
    if any(w.get(k) is None for k in WALL_KEYS) or not str(w["name"]).strip() or len(str(w["name"])) > 32:
        return 1
    old = S.walls.get(w["uuid"])
    if w["user_id"] != user["id"] or (old and old["user_id"] != user["id"]):
        return 3
    size = S.row("product_sizes", id=w["product_size_id"], product_id=w["product_id"])
    layout = S.row("layouts", id=w["layout_id"], product_id=w["product_id"])
    set_ids = w["set_ids"] if isinstance(w["set_ids"], list) else [None]
    sets = [S.row("product_sizes_layouts_sets", product_size_id=w["product_size_id"], layout_id=w["layout_id"],
                  set_id=s) for s in set_ids]
    hsm = 0
    for s in set_ids:
        hsm |= (S.row("sets", id=s) or {}).get("hsm", 0)
    if not size or not layout or not set_ids or None in sets or hsm != w["hsm"]:
        return 1
    if any(o["user_id"] == user["id"] and o["uuid"] != w["uuid"] and o["name"] == w["name"]
           and o["uuid"] not in S.expungements for o in S.walls.values()):
        return 2
    at = now()
    S.walls[w["uuid"]] = dict({k: w[k] for k in WALL_KEYS}, serial_number=w.get("serial_number"),
                              created_at=old["created_at"] if old else at, rejection_reason_code=None, _at=at)
    return None


def expungement_rejection(user, e):
    wall = S.walls.get(e.get("wall_uuid"))
    if wall is None:
        return 1
    if wall["user_id"] != user["id"]:
        return 3
    if wall["uuid"] not in S.expungements:
        at = now()
        S.expungements[wall["uuid"]] = {"wall_uuid": wall["uuid"], "user_id": user["id"], "created_at": at, "_at": at}
    return None


def shared_rows(table):
    rows = S.tables[table]
    return [r for r in rows if not r["is_draft"]] if table == "climbs" else rows


def user_rows(table, uid):
    if table == "users":
        return [{"id": uid, "username": S.users[uid]["username"], "permissions": S.users[uid]["permissions"],
                 "_at": S.users[uid]["_at"]}]
    if table == "draft_climbs":
        return [r for r in S.tables["climbs"] if r["is_draft"] and r["setter_id"] == uid]
    source = {"walls": S.walls, "wall_expungements": S.expungements, "ascents": S.ascents, "bids": S.bids,
              "tags": S.tags, "circuits": S.circuits}[table]
    return [r for r in source.values() if r["user_id"] == uid]


def sync(req):
    b = req.json()
    q = (b.get("GET") or {}).get("query") or {}
    tables = q.get("tables") or []
    put = b.get("PUT") or {}
    user = None
    if put or q.get("user_id") is not None or any(t in USER_TABLES for t in tables):
        user = req.user()
        if q.get("user_id", user["id"]) != user["id"]:
            fail(403, "user_id is not the session's user")
    syncs = q.get("syncs") or {}
    shared_since = {s["table_name"]: s["last_synchronized_at"] for s in syncs.get("shared_syncs", [])}
    user_since = {s["table_name"]: s["last_synchronized_at"] for s in syncs.get("user_syncs", [])
                  if user and s.get("user_id") == user["id"]}
    out = {"wall_rejections": [], "wall_expungement_rejections": []}
    for w in put.get("walls", []):
        code = wall_rejection(user, w)
        if code:
            out["wall_rejections"].append({"wall_uuid": w.get("uuid"), "rejection_reason_code": code})
    for e in put.get("wall_expungements", []):
        code = expungement_rejection(user, e)
        if code:
            out["wall_expungement_rejections"].append({"wall_uuid": e.get("wall_uuid"), "rejection_reason_code": code})
    stamp = now()
    out["shared_syncs"], out["user_syncs"] = [], []
    for t in tables:
        if t in SHARED_TABLES:
            since, rows = shared_since.get(t) or "", shared_rows(t)
            out["shared_syncs"].append({"table_name": t, "last_synchronized_at": stamp})
        elif t in USER_TABLES and user:
            since, rows = user_since.get(t) or "", user_rows(t, user["id"])
            out["user_syncs"].append({"user_id": user["id"], "table_name": t, "last_synchronized_at": stamp})
        else:
            continue
        out[t] = [wall_row(r) if t == "walls" else public(r) for r in rows if r["_at"] > since]
    out["_complete"] = True
    return out


# ----------------------------------------------------------------------------------------------- ascents, bids

def apply_to_stats(ascent, sign):
    """Adds (sign 1) or takes out (sign -1) one listed ascent from its climb_stats row."""
    stat = S.row("climb_stats", climb_uuid=ascent["climb_uuid"], angle=ascent["angle"])
    if stat is None:
        stat = {"climb_uuid": ascent["climb_uuid"], "angle": ascent["angle"], "display_difficulty": None,
                "benchmark_difficulty": None, "difficulty_average": None, "quality_average": None,
                "ascensionist_count": 0}
        S.tables["climb_stats"].append(stat)
    n = stat["ascensionist_count"]
    m = n + sign
    for key, value in (("difficulty_average", ascent["difficulty"]), ("quality_average", ascent["quality"])):
        total = (stat[key] or 0) * n + sign * value
        stat[key] = round(total / m, 2) if m > 0 else None
    stat["ascensionist_count"] = m
    stat["display_difficulty"] = stat["difficulty_average"]
    stat["_at"] = now()


def check_logged(req, uuid, keys, store):
    user = req.user()
    b = req.json()
    body_fields(b, keys)
    if b["uuid"] != uuid:
        invalid({"uuid": ["invalid"]})
    old = store.get(uuid)
    if b["user_id"] != user["id"] or (old and old["user_id"] != user["id"]):
        fail(403, "not the session's user")
    climb = S.climb(b["climb_uuid"])
    errors = {}
    if climb is None or not climb["is_listed"]:
        errors["climb_uuid"] = ["invalid"]
    elif not S.row("products_angles", product_id=S.row("layouts", id=climb["layout_id"])["product_id"],
                   angle=b["angle"]):
        errors["angle"] = ["out of range"]
    if not is_int(b["bid_count"]) or b["bid_count"] < 1:
        errors["bid_count"] = ["out of range"]
    if len(b["comment"]) > 2000:
        errors["comment"] = ["too long"]
    return user, b, old, errors


def save_ascent(req, uuid):
    user, b, old, errors = check_logged(req, uuid, ASCENT_KEYS, S.ascents)
    if S.row("attempts", id=b["attempt_id"]) is None:
        errors["attempt_id"] = ["invalid"]
    if b["quality"] not in (0, 1, 2, 3):
        errors["quality"] = ["out of range"]
    if b["is_benchmark"] and "benchmark" not in user["permissions"]:
        errors["is_benchmark"] = ["invalid"]
    if errors:
        invalid(errors)
    if old and old["is_listed"]:
        apply_to_stats(old, -1)
    at = now()
    row = dict({k: b[k] for k in ASCENT_KEYS}, created_at=old["created_at"] if old else at, is_listed=True, _at=at)
    S.ascents[uuid] = row
    apply_to_stats(row, 1)
    return {"events": [{"_type": "ascent_saved", "ascent": public(row)}]}


def save_bid(req, uuid):
    user, b, old, errors = check_logged(req, uuid, BID_KEYS, S.bids)
    if errors:
        invalid(errors)
    at = now()
    row = dict({k: b[k] for k in BID_KEYS}, created_at=old["created_at"] if old else at, is_listed=True, _at=at)
    S.bids[uuid] = row
    return {"events": [{"_type": "bid_saved", "bid": public(row)}]}


def delist_logged(req, uuid, store, kind):
    user = req.user()
    row = store.get(uuid)
    if row is None or not row["is_listed"]:
        fail(404, "no such " + kind)
    if row["user_id"] != user["id"]:
        fail(403, "not the session user's " + kind)
    if kind == "ascent":
        apply_to_stats(row, -1)
    row["is_listed"], row["_at"] = False, now()
    return {"events": [{"_type": kind + "_delisted", kind + "_uuid": uuid}]}


def read_logbook(req, uid):
    user = visible_user(req.user(), uid)
    types = set((req.query.get("types") or "ascent").split(","))
    items = [dict(public(a), _type="ascent") for a in S.ascents.values() if "ascent" in types]
    items += [dict(public(b), _type="bid") for b in S.bids.values() if "bid" in types]
    items = [i for i in items if i["user_id"] == user["id"] and i["is_listed"]]
    return {"logbook": sorted(items, key=lambda i: i["climbed_at"], reverse=True)}


# ----------------------------------------------------------------------------------------------- climbs, tags

def save_climb(req, uuid):
    user = req.user()
    b = req.json()
    body_fields(b, ["layout_id", "name", "frames_count", "placements"])
    old = S.climb(uuid)
    if old and old["setter_id"] != user["id"]:
        fail(403, "not the setter")
    frames = b["frames_count"]
    if is_int(frames) and frames > 1 and "set_route" not in user["permissions"]:
        fail(403, "setting routes needs the set_route permission")
    errors = {"name": text_errors(b["name"], 32, required=True), "description": text_errors(b.get("description"), 2000)}
    if any(c["name"] == b["name"] and c["uuid"] != uuid and c["is_listed"] and not c["is_draft"]
           and c["layout_id"] == b["layout_id"] for c in S.tables["climbs"]):
        errors["name"].append("taken")
    layout = S.row("layouts", id=b["layout_id"])
    if layout is None:
        errors["layout_id"] = ["invalid"]
    if not is_int(frames) or frames < 1:
        errors["frames_count"] = ["out of range"]
    holes, hsm, seen = [], 0, set()
    for p in b["placements"] if isinstance(b["placements"], list) else [None]:
        placement = layout and p and S.row("placements", id=p.get("placement_id"), layout_id=layout["id"])
        role = layout and p and S.row("placement_roles", id=p.get("placement_role_id"), product_id=layout["product_id"])
        key = p and (p.get("placement_id"), p.get("frame"))
        if not placement or not role or key in seen or not is_int(p.get("frame")) or not 0 <= p["frame"] < frames:
            errors["placements"] = ["invalid"]
            break
        seen.add(key)
        holes.append(S.row("holes", id=placement["hole_id"]))
        hsm |= S.row("sets", id=placement["set_id"])["hsm"]
    if not holes:
        errors["placements"] = ["required"] if not errors.get("placements") else errors["placements"]
    errors = {k: v for k, v in errors.items() if v}
    if errors:
        invalid(errors)
    at = now()
    row = {"uuid": uuid, "layout_id": layout["id"], "setter_id": user["id"], "setter_username": user["username"],
           "name": b["name"], "description": b.get("description") or "", "hsm": hsm,
           "edge_left": min(h["x"] for h in holes), "edge_right": max(h["x"] for h in holes),
           "edge_bottom": min(h["y"] for h in holes), "edge_top": max(h["y"] for h in holes),
           "frames_count": frames, "frames_pace": b.get("frames_pace") or 0, "is_draft": bool(b.get("is_draft")),
           "is_listed": True, "created_at": old["created_at"] if old else at,
           "placements": [{k: p[k] for k in ("placement_id", "placement_role_id", "frame")} for p in b["placements"]],
           "_at": at}
    if old:
        S.tables["climbs"].remove(old)
    S.tables["climbs"].append(row)
    return {"climb": public(row)}


def delist_climb(req, uuid):
    user = req.user()
    climb = S.climb(uuid)
    if climb is None or not climb["is_listed"]:
        fail(404, "no such climb")
    if climb["setter_id"] != user["id"] and "delist_climb" not in user["permissions"]:
        fail(403, "not the setter")
    climb["is_listed"], climb["_at"] = False, now()
    return {}


def climb_info(req, uuid):
    req.user()
    if S.climb(uuid) is None:
        fail(404, "no such climb")
    try:
        angle = int(req.query.get("angle"))
    except (TypeError, ValueError):
        invalid({"angle": ["required"]})
    stat = S.row("climb_stats", climb_uuid=uuid, angle=angle) or {}
    counts = {}
    for a in S.ascents.values():
        if a["climb_uuid"] == uuid and a["angle"] == angle and a["is_listed"]:
            counts[a["difficulty"]] = counts.get(a["difficulty"], 0) + 1
    return {"climb_info": {"climb_uuid": uuid, "angle": angle,
                           "ascensionist_count": stat.get("ascensionist_count", 0),
                           "quality_average": stat.get("quality_average"),
                           "difficulty_average": stat.get("difficulty_average"),
                           "benchmark_difficulty": stat.get("benchmark_difficulty"),
                           "difficulties": [{"difficulty": d, "count": n} for d, n in sorted(counts.items())]}}


def save_tag(req):
    user = req.user()
    b = req.json()
    body_fields(b, ["entity_uuid", "user_id", "name", "is_listed"])
    if b["user_id"] != user["id"]:
        fail(403, "not the session's user")
    if not S.climb(b["entity_uuid"]) and b["entity_uuid"] not in S.circuits:
        invalid({"entity_uuid": ["invalid"]})
    row = {k: b[k] for k in ("entity_uuid", "user_id", "name", "is_listed")}
    row["_at"] = now()
    S.tags[(row["entity_uuid"], row["user_id"], row["name"])] = row
    return {"tag": public(row)}


def report(req, keys, check):
    user = req.user()
    b = req.json()
    body_fields(b, keys)
    if b["user_id"] != user["id"]:
        fail(403, "not the session's user")
    if not check(b):
        invalid({keys[1]: ["invalid"]})
    S.reports.append(dict(b, created_at=now()))
    return {}


# ----------------------------------------------------------------------------------------------- circuits

def own_circuit(user, uuid):
    c = S.circuits.get(uuid)
    if c is None or not c["is_listed"]:
        fail(404, "no such circuit")
    if c["user_id"] != user["id"]:
        fail(403, "not the session user's circuit")
    return c


def circuit_saved(c):
    c["_at"] = now()
    return {"_type": "circuit_saved", "circuit": public(c)}


def save_circuit(req, uuid):
    user = req.user()
    b = req.json()
    body_fields(b, ["uuid", "name", "color", "is_public"])
    old = S.circuits.get(uuid)
    if b.get("user_id", user["id"]) != user["id"] or (old and old["user_id"] != user["id"]):
        fail(403, "not the session's user")
    errors = {"name": text_errors(b["name"], 50, required=True), "description": text_errors(b.get("description"), 500)}
    if not re.fullmatch(r"[0-9A-Fa-f]{6}", str(b["color"])):
        errors["color"] = ["invalid"]
    errors = {k: v for k, v in errors.items() if v}
    if errors or b["uuid"] != uuid:
        invalid(errors or {"uuid": ["invalid"]})
    c = {"uuid": uuid, "user_id": user["id"], "name": b["name"], "description": b.get("description") or "",
         "color": b["color"].upper(), "is_public": bool(b["is_public"]), "is_listed": True,
         "created_at": old["created_at"] if old else now(), "climb_uuids": old["climb_uuids"] if old else []}
    S.circuits[uuid] = c
    return {"events": [circuit_saved(c)]}


def delist_circuit(req, uuid):
    c = own_circuit(req.user(), uuid)
    c["is_listed"], c["_at"] = False, now()
    return {"events": [{"_type": "circuit_delisted", "circuit_uuid": uuid}]}


def read_circuit(req, uuid):
    user = req.user()
    c = S.circuits.get(uuid)
    if c is None or not c["is_listed"] or (c["user_id"] != user["id"] and not c["is_public"]):
        fail(404, "no such circuit")
    return {"circuit": public(c)}


def save_climb_circuits(req, climb_uuid):
    user = req.user()
    wanted = req.json().get("circuit_uuids")
    if S.climb(climb_uuid) is None:
        fail(404, "no such climb")
    mine = {u: c for u, c in S.circuits.items() if c["user_id"] == user["id"] and c["is_listed"]}
    if not isinstance(wanted, list) or any(u not in mine for u in wanted):
        invalid({"circuit_uuids": ["invalid"]})
    events = []
    for u, c in mine.items():
        if (u in wanted) != (climb_uuid in c["climb_uuids"]):
            c["climb_uuids"] = c["climb_uuids"] + [climb_uuid] if u in wanted else \
                [x for x in c["climb_uuids"] if x != climb_uuid]
            events.append(circuit_saved(c))
    return {"events": events}


def save_circuit_climbs(req, uuid):
    c = own_circuit(req.user(), uuid)
    climbs = req.json().get("climb_uuids")
    if not isinstance(climbs, list) or any(S.climb(u) is None for u in climbs):
        invalid({"climb_uuids": ["invalid"]})
    c["climb_uuids"] = list(dict.fromkeys(climbs))
    return {"events": [circuit_saved(c)]}


# ----------------------------------------------------------------------------------------------- profiles, follows

def read_profile(req, uid):
    viewer = req.user()
    user = user_or_404(uid)
    p = summary(user, viewer)
    p["instagram_username"] = user["instagram_username"]
    accepted = [f for f in S.follows.values() if f["state"] == "accepted"]
    p["social"] = {"followees_accepted": sum(f["follower_id"] == user["id"] for f in accepted),
                   "followers_accepted": sum(f["followee_id"] == user["id"] for f in accepted),
                   "followers_pending": sum(f["followee_id"] == user["id"] and f["state"] == "pending"
                                            for f in S.follows.values())}
    if user["gym"]:
        p["gym"] = dict(user["gym"], user_id=user["id"])
    own = viewer["id"] == user["id"]
    if own:
        p["email_address"] = user["email_address"]
    if can_see(viewer, user):
        p["logbook"] = {"count": sum(a["user_id"] == user["id"] and a["is_listed"] for a in S.ascents.values())}
        if user["instagram_username"]:
            p["beta_links"] = {"count": sum(l["foreign_username"] == user["instagram_username"] and l["is_listed"]
                                            and "instagram" in l["link"] for l in S.tables["beta_links"])}
        p["walls"] = [wall_row(w) for w in S.walls.values()
                      if w["user_id"] == user["id"] and w["uuid"] not in S.expungements]
        p["circuits"] = [dict({k: c[k] for k in ("uuid", "name", "description", "color", "is_public", "is_listed",
                                                 "user_id", "created_at")}, count=len(c["climb_uuids"]))
                         for c in S.circuits.values()
                         if c["user_id"] == user["id"] and c["is_listed"] and (own or c["is_public"])]
    return {"profile": p}


def multipart(req):
    match = re.search(r'boundary="?([^";]+)"?', req.headers.get("Content-Type", ""))
    if not match:
        fail(400, "multipart/form-data expected")
    fields = {}
    for part in req.raw().split(b"--" + match.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            is_file = b"filename=" in head
            value = content[:-2] if content.endswith(b"\r\n") else content
            fields[name.group(1).decode()] = value if is_file else value.decode("utf-8")
    return fields


def save_profile(req, uid):
    user = req.user()
    if str(user["id"]) != uid:
        fail(403, "not the session user's profile")
    f = multipart(req)
    errors = {"name": text_errors(f.get("name"), 32),
              "email_address": text_errors(f.get("email_address"), 64, required=True),
              "instagram_username": text_errors(f.get("instagram_username"), 30)}
    if not errors["email_address"] and "@" not in f["email_address"]:
        errors["email_address"] = ["invalid"]
    if f.get("instagram_username") and not re.fullmatch(r"[A-Za-z0-9._]+", f["instagram_username"]):
        errors["instagram_username"].append("invalid")
    avatar = f.get("avatar")
    if isinstance(avatar, bytes):
        errors["avatar"] = ["too large"] if len(avatar) > 2_000_000 else \
            ([] if avatar.startswith(b"\xff\xd8") else ["invalid"])
    gym = None
    if f.get("_update_gym") == "true":
        gym = {k: f.get("gym_" + k) or None for k in GYM_KEYS}
        if f.get("gym_user_id") != uid:
            errors["gym_user_id"] = ["invalid"]
        for k in GYM_KEYS[:9]:
            errors["gym_" + k] = text_errors(gym[k], 64)
        if gym["email_address"] and "@" not in gym["email_address"]:
            errors["gym_email_address"].append("invalid")
        for k, limit in (("latitude", 90), ("longitude", 180)):
            if gym[k] is not None:
                try:
                    gym[k] = float(gym[k])
                    if not -limit <= gym[k] <= limit:
                        errors["gym_" + k] = ["out of range"]
                except ValueError:
                    errors["gym_" + k] = ["invalid"]
    errors = {k: v for k, v in errors.items() if v}
    if errors:
        invalid(errors)
    user.update(name=f.get("name") or None, email_address=f["email_address"], is_public=f.get("is_public") == "true",
                instagram_username=f.get("instagram_username") or None, _at=now())
    if avatar == "null":
        user["avatar_image"] = None
    elif isinstance(avatar, bytes):
        path = "avatars/%d-%s.jpg" % (user["id"], secrets.token_hex(4))
        S.images[path] = avatar
        user["avatar_image"] = path
    if gym is not None:
        user["gym"] = gym
    return {}


def save_follow(req):
    user = req.user()
    b = req.json()
    body_fields(b, ["followee_id", "follower_id", "state"])
    follower, followee = user_or_404(b["follower_id"]), user_or_404(b["followee_id"])
    key, state, current = (follower["id"], followee["id"]), b["state"], follow_state(follower["id"], followee["id"])
    if follower is followee or state not in ("pending", "accepted", "unfollowed"):
        invalid({"state": ["invalid"]})
    if user is follower:
        if state != "unfollowed":
            state = "accepted" if followee["is_public"] or current == "accepted" else "pending"
    elif user is followee:
        if state == "pending" or (state == "accepted" and current not in ("pending", "accepted")):
            invalid({"state": ["invalid"]})
    else:
        fail(403, "not the session user's follow")
    created_at = S.follows[key]["created_at"] if current == state else now()
    S.follows[key] = {"follower_id": key[0], "followee_id": key[1], "state": state, "created_at": created_at}
    return {"follow": dict(S.follows[key])}


def read_user_follows(req, uid):
    viewer = req.user()
    user = visible_user(viewer, uid)
    kind = req.query.get("type")
    if kind not in ("followers", "followees"):
        invalid({"type": ["invalid"]})
    mine, theirs = ("followee_id", "follower_id") if kind == "followers" else ("follower_id", "followee_id")
    ids = [f[theirs] for f in S.follows.values() if f[mine] == user["id"] and f["state"] == "accepted"]
    return {"follows": [summary(S.users[i], viewer) for i in sorted(ids)]}


def explore(req):
    viewer = req.user()
    q, kind = (req.query.get("q") or "").lower(), req.query.get("type") or "profile"
    if kind not in ("profile", "gym"):
        return {"results": []}
    found = [u for u in S.users.values() if u["id"] != viewer["id"] and (kind == "profile" or u["gym"])
             and (q in u["username"].lower() or q in (u["name"] or "").lower())]
    return {"results": [dict(summary(u, viewer), _type="profile") for u in sorted(found, key=lambda u: u["username"])]}


def notifications(req):
    viewer = req.user()
    follows = [f for f in S.follows.values() if f["followee_id"] == viewer["id"] and f["state"] in ("pending", "accepted")]
    return {"notifications": [dict(summary(S.users[f["follower_id"]], viewer), _type="follow", created_at=f["created_at"])
                              for f in page(follows, req.query)]}


def read_image(req, path):
    data = S.images.get(path)
    if data is None:
        fail(404, "no such image")
    return data


# ----------------------------------------------------------------------------------------------- exhibits, pins, news

def read_exhibits(req):
    req.user()
    serial = req.query.get("serial_number")
    if not serial:
        invalid({"serial_number": ["required"]})
    return {"exhibits": page([e for e in S.exhibits if e["serial_number"] == serial], req.query)}


def save_exhibit(req):
    req.user()
    b = req.json()
    body_fields(b, ["climb_uuid", "serial_number"])
    if S.climb(b["climb_uuid"]) is None:
        invalid({"climb_uuid": ["invalid"]})
    exhibit = {"climb_uuid": b["climb_uuid"], "serial_number": b["serial_number"], "created_at": now()}
    S.exhibits.append(exhibit)
    return {"exhibit": exhibit}


def read_pins(req):
    types = (req.query.get("types") or "").split(",")
    gyms = [u for u in S.users.values() if "gym" in types and u["gym"] and u["gym"]["latitude"] is not None
            and u["gym"]["longitude"] is not None]
    return {"gyms": [{"id": u["id"], "username": u["username"], "name": u["name"], "latitude": u["gym"]["latitude"],
                      "longitude": u["gym"]["longitude"]} for u in gyms]}


def reset(req):
    """Back to the seed; sessions of seeded users stay valid, so other test runs sharing the server go on."""
    global S
    sessions, S = S.sessions, State()
    S.sessions = {t: u for t, u in sessions.items() if u in S.users}
    return {}


# ----------------------------------------------------------------------------------------------- HTTP

ID = r"([0-9]+)"
UUID = r"([A-Za-z0-9-]+)"
ROUTES = [
    ("POST", r"/v1/users", sign_up),
    ("POST", r"/v1/sessions", sign_in),
    ("DELETE", r"/v1/sessions", sign_out),
    ("POST", r"/v1/sync", sync),
    ("GET", r"/v1/users/%s/logbook" % ID, read_logbook),
    ("GET", r"/v1/users/%s/follows" % ID, read_user_follows),
    ("GET", r"/v2/users/%s/profile" % ID, read_profile),
    ("POST", r"/v2/users/%s/profile" % ID, save_profile),
    ("GET", r"/img/(.+)", read_image),
    ("PUT", r"/v1/follows", save_follow),
    ("GET", r"/v1/explore", explore),
    ("GET", r"/v1/notifications", notifications),
    ("PUT", r"/v1/ascents/%s" % UUID, save_ascent),
    ("DELETE", r"/v1/ascents/%s" % UUID, lambda req, u: delist_logged(req, u, S.ascents, "ascent")),
    ("PUT", r"/v1/bids/%s" % UUID, save_bid),
    ("DELETE", r"/v1/bids/%s" % UUID, lambda req, u: delist_logged(req, u, S.bids, "bid")),
    ("PUT", r"/v1/climbs/%s/circuits" % UUID, save_climb_circuits),
    ("GET", r"/v1/climbs/%s/info" % UUID, climb_info),
    ("PUT", r"/v1/climbs/%s" % UUID, save_climb),
    ("DELETE", r"/v1/climbs/%s" % UUID, delist_climb),
    ("PUT", r"/v1/tags", save_tag),
    ("PUT", r"/v1/circuits/%s/climbs" % UUID, save_circuit_climbs),
    ("PUT", r"/v1/circuits/%s" % UUID, save_circuit),
    ("DELETE", r"/v1/circuits/%s" % UUID, delist_circuit),
    ("GET", r"/v1/circuits/%s" % UUID, read_circuit),
    ("GET", r"/v1/exhibits", read_exhibits),
    ("POST", r"/v1/exhibits", save_exhibit),
    ("GET", r"/v1/pins", read_pins),
    ("GET", r"/v1/news", lambda req: {"news": S.news}),
    ("POST", r"/v1/climb_reports", lambda req: report(req, ["user_id", "climb_uuid", "message"],
                                                      lambda b: S.climb(b["climb_uuid"]) is not None)),
    ("POST", r"/v1/beta_link_reports", lambda req: report(req, ["user_id", "link", "message"],
                                                          lambda b: S.row("beta_links", link=b["link"]) is not None)),
    ("POST", r"/_reset", reset),
]


class Handler(BaseHTTPRequestHandler):
    server_version = "CentralServerStandIn/1"
    _raw = None

    def raw(self):
        if self._raw is None:
            self._raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return self._raw

    def json(self):
        try:
            body = json.loads(self.raw() or b"{}")
        except ValueError:
            fail(400, "body is not JSON")
        if not isinstance(body, dict):
            fail(400, "body is not a JSON object")
        return body

    @property
    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def user(self):
        uid = S.sessions.get(self.token)
        if uid is None:
            fail(401, "missing or unknown token")
        return S.users[uid]

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        status, body = 404, {"error": "no such route"}
        for method, pattern, handler in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if match and method == self.command:
                try:
                    self.raw()
                    with LOCK:
                        status, body = 200, handler(self, *match.groups())
                except HttpError as e:
                    status, body = e.status, e.body
                except (KeyError, TypeError, AttributeError, ValueError) as e:
                    status, body = 400, {"error": "bad request: %r" % e}
                except Exception as e:
                    traceback.print_exc()
                    status, body = 500, {"error": repr(e)}
                break
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "image/jpeg" if isinstance(body, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, family, context):
        self.address_family = family
        super().__init__(address, Handler)
        self.socket = context.wrap_socket(self.socket, server_side=True, do_handshake_on_connect=False)


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "localhost.pem"))
    servers = [Server(("127.0.0.1", port), socket.AF_INET, context)]
    try:
        servers.append(Server(("::1", port), socket.AF_INET6, context))
    except OSError:
        pass  # no IPv6 loopback here; 127.0.0.1 serves "localhost"
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("central server stand-in on https://localhost:%d" % port, flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
