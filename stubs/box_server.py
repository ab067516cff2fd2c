#!/usr/bin/env python3
"""Stand-in for the Box cloud API, for the driver's tests and tries on this machine: not Box.

Python 3 standard library only. Listens on 127.0.0.1 and answers the Box calls the driver makes,
with its data in memory, seeded from a JSON file (box_data.json beside this file) and changed by
the calls:
  /2.0/...                        api.box.com: folders, files, items, collaborations, comments,
                                  groups, memberships, shared items, tasks, task assignments,
                                  trash, users, events (stream positions), search
  /api/2.0/files[/{id}]/content   upload.box.com: multipart upload of a file or a new version
  /api/oauth2/authorize           account.box.com: grants at once, redirects with a code
  /oauth2/token                   api.box.com: exchanges a code or a refresh token (used once)
The /2.0 and /api/2.0 calls take only a bearer token it issued or one seeded in the data file.
Lists page by offset and limit, events by stream position; errors are JSON bodies with type
"error", status, code and message, as Box gives them.

Start:   python3 stubs/box_server.py [PORT [DATA_FILE [CERT_PEM KEY_PEM]]]
         (PORT 8765 by default; 0 picks a free one; with a certificate and key it speaks HTTPS)
Driver:  java -Dbox.host=http://127.0.0.1:PORT ...        (points every Box host here)
"""
import base64
import datetime
import email.parser
import email.policy
import hashlib
import itertools
import json
import os
import re
import secrets
import ssl
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

HELP_URL = "https://developer.box.com/guides/api-calls/permissions-and-errors/common-errors/"
STATUS_TEXT = {400: "Bad Request", 401: "Unauthorized", 403: "Forbidden", 404: "Not Found",
               405: "Method Not Allowed", 409: "Conflict"}
USER_REFS = ("created_by", "modified_by", "owned_by", "assigned_to", "assigned_by", "user")
UPDATABLE = {
    "collaboration": ("role", "status", "expires_at"),
    "comment": ("message", "tagged_message"),
    "group": ("name", "provenance", "external_sync_identifier", "description", "invitability_level",
              "member_viewability_level"),
    "group_membership": ("role",),
    "task": ("action", "message", "due_at", "is_completed"),
    "task_assignment": ("message", "resolution_state"),
    "user": ("name", "role", "language", "is_sync_enabled", "job_title", "phone", "address", "space_amount",
             "tracking_codes", "can_see_managed_users", "timezone", "is_exempt_from_device_limits",
             "is_exempt_from_login_verification", "status", "is_password_reset_required"),
}
ITEM_DEFAULTS = {"sequence_id": "0", "etag": "0", "description": "", "trashed_at": None, "purged_at": None,
                 "shared_link": None, "item_status": "active"}
PLURAL = {"collaborations": "collaboration", "comments": "comment", "groups": "group",
          "group_memberships": "group_membership", "tasks": "task", "task_assignments": "task_assignment",
          "users": "user", "files": "file", "folders": "folder"}


class BoxError(Exception):
    def __init__(self, status, code, message=None, name=None, headers=None):
        super().__init__(message)
        self.status, self.code, self.name, self.headers = status, code, name, headers or {}
        self.message = message or STATUS_TEXT.get(status, "Error")

    def body(self):
        """A parameter's error goes in context_info, under the status text as the message."""
        body = {"type": "error", "status": self.status, "code": self.code, "help_url": HELP_URL,
                "message": STATUS_TEXT.get(self.status, self.message) if self.name else self.message,
                "request_id": uuid.uuid4().hex[:12]}
        if self.name:
            body["context_info"] = {"errors": [{"reason": "invalid_parameter", "name": self.name,
                                                "message": self.message}]}
        return body


class OAuthError(Exception):
    def __init__(self, error, description):
        super().__init__(description)
        self.error, self.description = error, description


def now():
    return datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)


def stamp(moment=None):
    return (moment or now()).isoformat()


def parse_time(text, name):
    """An ISO 8601 time, or milliseconds since 1970."""
    text = text.strip()
    try:
        if re.fullmatch(r"-?\d+", text):
            return datetime.datetime.fromtimestamp(int(text) / 1000, datetime.timezone.utc)
        moment = datetime.datetime.fromisoformat(text.replace("Z", "+00:00"))
        return moment if moment.tzinfo else moment.replace(tzinfo=datetime.timezone.utc)
    except ValueError:
        raise BoxError(400, "bad_request", "Invalid value '%s'." % text, name)


def in_range(value, bounds, convert, name):
    """Box's "low,high" ranges; either end may be empty."""
    if not bounds:
        return True
    if value is None:
        return False
    low, _, high = bounds.partition(",")
    value = convert(str(value), name)
    return (not low or value >= convert(low, name)) and (not high or value <= convert(high, name))


def to_int(text, name):
    try:
        return int(text)
    except ValueError:
        raise BoxError(400, "bad_request", "Invalid value '%s'." % text, name)


class Store:
    def __init__(self, data):
        self.lock = threading.RLock()
        self.settings = data.get("settings", {})
        self.items = {kind: {} for kind in PLURAL.values()}
        for plural, kind in PLURAL.items():
            for record in data.get(plural, []):
                self.items[kind][record["id"]] = dict(record, type=kind)
        for record in list(self.items["file"].values()) + list(self.items["folder"].values()):
            for key, value in dict(ITEM_DEFAULTS, modified_at=record.get("created_at"),
                                   content_created_at=record.get("created_at"),
                                   content_modified_at=record.get("created_at"), created_by=record.get("owned_by"),
                                   modified_by=record.get("owned_by")).items():
                record.setdefault(key, value)
        ids = [int(i) for kind in self.items.values() for i in kind if i.isdigit()]
        self.ids = itertools.count(max(ids + [1000]) + 1)
        self.contents = {}
        for record in self.items["file"].values():
            self.set_content(record, record.pop("content", "").encode())
        self.tokens = {token: {"user": user, "expires": None} for token, user in data.get("tokens", {}).items()}
        self.refresh_tokens = dict(data.get("refresh_tokens", {}))
        self.clients = {c["client_id"]: c for c in data.get("clients", [])}
        self.codes = {}
        self.downloads = {}
        self.events = [dict(e, type="event") for e in data.get("events", [])]

    def new_id(self):
        return str(next(self.ids))

    def set_content(self, record, content):
        self.contents[record["id"]] = content
        record["size"] = len(content)
        record["sha1"] = hashlib.sha1(content).hexdigest()
        record["file_version"] = {"type": "file_version", "id": self.new_id(), "sha1": record["sha1"]}

    def get(self, kind, item_id, active=True):
        record = self.items[kind].get(item_id)
        if record is None:
            raise BoxError(404, "not_found", "Invalid value '%s'. '%s' with value '%s' not found"
                           % (item_id, kind, item_id), kind)
        if active and record.get("item_status") == "trashed":
            raise BoxError(404, "trashed", "Item is trashed", kind)
        return record

    def ref(self, value):
        """A {"type", "id"} body reference (or a login for users) to the record it names."""
        if not isinstance(value, dict) or value.get("type", "user") not in self.items:
            raise BoxError(400, "bad_request", "Invalid reference.", "item")
        kind = value.get("type", "user")
        if kind == "user" and not value.get("id") and value.get("login"):
            for user in self.items["user"].values():
                if user["login"].lower() == value["login"].lower():
                    return user
            raise BoxError(404, "not_found", "User with login '%s' not found" % value["login"], "login")
        return self.get(kind, str(value.get("id")))

    def mini(self, record):
        keys = {"user": ("name", "login"), "group": ("name", "group_type"),
                "folder": ("sequence_id", "etag", "name"),
                "file": ("file_version", "sequence_id", "etag", "sha1", "name")}.get(record["type"], ())
        return dict({"type": record["type"], "id": record["id"]}, **{k: record.get(k) for k in keys})

    def render(self, record, fields=None):
        out = {"type": record["type"]}
        for key, value in record.items():
            if key in USER_REFS and isinstance(value, str):
                value = self.mini(self.items["user"][value]) if value in self.items["user"] else None
            elif key in ("group", "parent") and isinstance(value, str):
                kind = "group" if key == "group" else "folder"
                value = self.mini(self.items[kind][value]) if value in self.items[kind] else None
            elif isinstance(value, dict) and set(value) == {"type", "id"} and value["id"] in self.items.get(
                    value["type"], {}):
                value = self.mini(self.items[value["type"]][value["id"]])
            out[key] = value
        if record["type"] == "folder":
            out["size"] = self.size(record)
        if record["type"] in ("file", "folder"):
            path = self.ancestors(record)
            out["path_collection"] = {"total_count": len(path), "entries": [self.mini(f) for f in path]}
        if fields:
            out = {k: v for k, v in out.items() if k in fields or k in ("type", "id", "etag")}
        return out

    def ancestors(self, record):
        path, parent = [], record.get("parent")
        while parent in self.items["folder"]:
            path.insert(0, self.items["folder"][parent])
            parent = self.items["folder"][parent].get("parent")
        return path

    def size(self, record):
        if record["type"] == "file":
            return record["size"]
        return sum(self.size(child) for child in self.children(record["id"]))

    def children(self, folder_id, status="active"):
        found = [r for kind in ("folder", "file") for r in self.items[kind].values()
                 if r.get("parent") == folder_id and r.get("item_status") == status]
        return sorted(found, key=lambda r: (r["type"] != "folder", int(r["id"])))

    def check_name(self, parent_id, name, item_id=None):
        if not name:
            raise BoxError(400, "bad_request", "'name' is required", "name")
        for other in self.children(parent_id):
            if other["name"].lower() == name.lower() and other["id"] != item_id:
                error = BoxError(409, "item_name_in_use", "Item with the same name already exists")
                error.conflict = self.mini(other)
                raise error

    def touch(self, record, user):
        record["sequence_id"] = str(int(record.get("sequence_id") or 0) + 1)
        record["etag"] = record["sequence_id"]
        record["modified_at"] = record["content_modified_at"] = stamp()
        record["modified_by"] = user

    def event(self, user, event_type, record):
        self.events.append({"type": "event", "event_id": str(uuid.uuid4()), "event_type": event_type,
                            "created_by": user, "created_at": stamp(), "recorded_at": stamp(),
                            "session_id": None, "source": self.mini(record)})

    def issue_tokens(self, user, client_id):
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(48)
        lifetime = int(self.settings.get("token_lifetime", 3600))
        self.tokens[access] = {"user": user, "expires": now() + datetime.timedelta(seconds=lifetime)}
        self.refresh_tokens[refresh] = {"user": user, "client_id": client_id}
        return {"access_token": access, "expires_in": lifetime, "restricted_to": [], "refresh_token": refresh,
                "token_type": "bearer"}


class Call:
    def __init__(self, store, method, path, query, headers, raw):
        self.store, self.method, self.path, self.headers, self.raw = store, method, path, headers, raw
        self.query = {k.lower(): v for k, v in query.items()}
        self.user = None
        fields = self.query.get("fields")
        self.fields = set(fields.split(",")) if fields else None
        self._body = None

    @property
    def body(self):
        if self._body is None:
            try:
                self._body = json.loads(self.raw or b"{}")
            except ValueError:
                raise BoxError(400, "bad_request", "Invalid JSON body.")
            if not isinstance(self._body, dict):
                raise BoxError(400, "bad_request", "The body must be a JSON object.")
        return self._body

    def page(self, records):
        offset = to_int(self.query.get("offset", "0"), "offset")
        limit = min(to_int(self.query.get("limit", "100"), "limit"), int(self.store.settings.get("max_limit", 1000)))
        if offset < 0 or limit < 0:
            raise BoxError(400, "bad_request", "offset and limit must not be negative.", "offset")
        entries = [self.store.render(r, self.fields) for r in records[offset:offset + limit]]
        return 200, {"total_count": len(records), "entries": entries, "offset": offset, "limit": limit}


ROUTES = []


def route(method, pattern):
    def add(function):
        ROUTES.append((method, re.compile("^" + pattern + "$"), function))
        return function
    return add


# ---- files and folders ----

@route("GET", r"/2\.0/folders/trash/items")
def trash_items(call):
    store = call.store
    trashed = [r for kind in ("folder", "file") for r in store.items[kind].values()
               if r.get("item_status") == "trashed" and store.items["folder"].get(r.get("parent"), {}).get(
                   "item_status") != "trashed"]
    return call.page(sorted(trashed, key=lambda r: int(r["id"])))


@route("GET", r"/2\.0/(files|folders)/(\d+)")
def get_item(call, plural, item_id):
    return 200, call.store.render(call.store.get(PLURAL[plural], item_id), call.fields)


@route("GET", r"/2\.0/folders/(\d+)/items")
def folder_items(call, folder_id):
    call.store.get("folder", folder_id)
    return call.page(call.store.children(folder_id))


@route("POST", r"/2\.0/folders")
def create_folder(call):
    store, body = call.store, call.body
    required(body, "name", "parent")
    parent = store.ref(dict(body["parent"], type="folder"))
    store.check_name(parent["id"], body.get("name"))
    moment = stamp()
    record = {"type": "folder", "id": store.new_id(), "sequence_id": "0", "etag": "0", "name": body["name"],
              "description": "", "size": 0, "created_at": moment, "modified_at": moment, "trashed_at": None,
              "purged_at": None, "content_created_at": moment, "content_modified_at": moment,
              "created_by": call.user, "modified_by": call.user, "owned_by": call.user, "shared_link": None,
              "folder_upload_email": None, "parent": parent["id"], "item_status": "active"}
    store.items["folder"][record["id"]] = record
    store.event(call.user, "ITEM_CREATE", record)
    return 201, store.render(record, call.fields)


@route("PUT", r"/2\.0/(files|folders)/(\d+)")
def update_item(call, plural, item_id):
    store, body = call.store, call.body
    record = store.get(PLURAL[plural], item_id)
    if item_id == "0" and plural == "folders":
        raise BoxError(403, "access_denied_insufficient_permissions", "The root folder cannot be changed.")
    parent = store.ref(dict(body["parent"], type="folder"))["id"] if body.get("parent") else record["parent"]
    if parent == item_id or any(f["id"] == item_id for f in store.ancestors({"parent": parent})):
        raise BoxError(400, "bad_request", "A folder cannot be moved into itself.", "parent")
    name = body.get("name", record["name"])
    store.check_name(parent, name, item_id)
    record.update(name=name, parent=parent, description=body.get("description", record.get("description")))
    if "shared_link" in body:
        record["shared_link"] = share(record, body["shared_link"])
    if "folder_upload_email" in body and plural == "folders":
        access = (body["folder_upload_email"] or {}).get("access")
        record["folder_upload_email"] = {"access": access, "email": "upload.%s.%s@u.box.com" % (
            record["name"].lower().replace(" ", "_"), item_id)} if access else None
    store.touch(record, call.user)
    store.event(call.user, "ITEM_RENAME" if "name" in body else "ITEM_MODIFY", record)
    return 200, store.render(record, call.fields)


def share(record, link):
    if link is None:
        return None
    access = link.get("access") or "open"
    if access not in ("open", "company", "collaborators"):
        raise BoxError(400, "bad_request", "Invalid value '%s'." % access, "access")
    permissions = link.get("permissions") or {}
    code = secrets.token_hex(16)
    extension = os.path.splitext(record["name"])[1] if record["type"] == "file" else ""
    return {"url": "https://app.box.com/s/" + code,
            "download_url": "https://app.box.com/shared/static/%s%s" % (code, extension) if record[
                "type"] == "file" else None,
            "vanity_url": None, "vanity_name": None, "effective_access": access,
            "effective_permission": "can_download" if permissions.get("can_download", True) else "can_preview",
            "is_password_enabled": bool(link.get("password")), "_password": link.get("password"),
            "unshared_at": link.get("unshared_at"), "download_count": 0, "preview_count": 0, "access": access,
            "permissions": {"can_download": permissions.get("can_download", True),
                            "can_preview": permissions.get("can_preview", True), "can_edit": False}}


@route("DELETE", r"/2\.0/(files|folders)/(\d+)")
def trash_item(call, plural, item_id):
    store = call.store
    record = store.get(PLURAL[plural], item_id)
    if item_id == "0" and plural == "folders":
        raise BoxError(403, "access_denied_insufficient_permissions", "The root folder cannot be deleted.")
    if plural == "folders" and store.children(item_id) and call.query.get("recursive", "false") != "true":
        raise BoxError(400, "folder_not_empty", "Cannot delete - folder not empty")
    moment = now()
    pending = [record]
    while pending:
        item = pending.pop()
        pending.extend(store.children(item["id"]) if item["type"] == "folder" else [])
        item.update(item_status="trashed", trashed_at=stamp(moment),
                    purged_at=stamp(moment + datetime.timedelta(days=30)))
    store.event(call.user, "ITEM_TRASH", record)
    return 204, None


@route("GET", r"/2\.0/(files|folders)/(\d+)/trash")
def get_trashed(call, plural, item_id):
    record = call.store.get(PLURAL[plural], item_id, active=False)
    if record.get("item_status") != "trashed":
        raise BoxError(404, "not_trashed", "Item is not trashed", PLURAL[plural])
    return 200, call.store.render(record, call.fields)


@route("DELETE", r"/2\.0/(files|folders)/(\d+)/trash")
def purge(call, plural, item_id):
    get_trashed(call, plural, item_id)
    store, pending = call.store, [call.store.items[PLURAL[plural]][item_id]]
    while pending:
        item = pending.pop()
        pending.extend(store.children(item["id"], "trashed") if item["type"] == "folder" else [])
        del store.items[item["type"]][item["id"]]
        store.contents.pop(item["id"], None)
    return 204, None


@route("GET", r"/2\.0/files/(\d+)/content")
def download(call, file_id):
    call.store.get("file", file_id)
    token = secrets.token_urlsafe(16)
    call.store.downloads[token] = file_id
    return 302, None, {"Location": "%s://%s/dl/%s" % (Handler.scheme, call.headers.get("Host", "127.0.0.1"), token)}


@route("GET", r"/dl/([\w-]+)")
def download_bytes(call, token):
    file_id = call.store.downloads.get(token)
    if file_id not in call.store.contents:
        raise BoxError(404, "not_found", "Not Found")
    name = call.store.items["file"][file_id]["name"]
    return 200, call.store.contents[file_id], {"Content-Disposition": 'attachment; filename="%s"' % name}


@route("POST", r"/api/2\.0/files(?:/(\d+))?/content")
def upload(call, file_id=None):
    store = call.store
    match = re.search(r"boundary=\"?([^\";]+)", call.headers.get("Content-Type", ""))
    if not match:
        raise BoxError(400, "bad_request", "A multipart/form-data body is expected.")
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: multipart/form-data; boundary=" + match.group(1).encode() + b"\r\n\r\n" + call.raw)
    attributes, content, filename = {}, None, None
    for part in message.iter_parts():
        if part.get_param("name", header="content-disposition") == "attributes":
            attributes = json.loads(part.get_payload(decode=True))
        elif part.get_filename() is not None or content is None:
            content, filename = part.get_payload(decode=True) or b"", part.get_filename()
    if content is None:
        raise BoxError(400, "bad_request", "The file part is missing.", "file")
    if file_id:
        record = store.get("file", file_id)
        name = attributes.get("name", record["name"])
        store.check_name(record["parent"], name, file_id)
        record["name"] = name
    else:
        parent = store.ref(dict(attributes.get("parent") or {}, type="folder"))
        name = attributes.get("name") or filename
        store.check_name(parent["id"], name)
        moment = stamp()
        record = {"type": "file", "id": store.new_id(), "sequence_id": "-1", "etag": "-1", "name": name,
                  "description": "", "created_at": moment, "trashed_at": None, "purged_at": None,
                  "content_created_at": attributes.get("content_created_at", moment), "created_by": call.user,
                  "owned_by": call.user, "shared_link": None, "parent": parent["id"], "item_status": "active"}
        store.items["file"][record["id"]] = record
    store.set_content(record, content)
    store.touch(record, call.user)
    store.event(call.user, "ITEM_UPLOAD", record)
    return 201, {"total_count": 1, "entries": [store.render(record)]}


@route("GET", r"/2\.0/shared_items")
def shared_item(call):
    values = dict(parse_qsl(call.headers.get("BoxApi", "")))
    url = values.get("shared_link")
    if not url:
        raise BoxError(400, "bad_request", "The BoxApi header with a shared_link is required.", "BoxApi")
    for kind in ("file", "folder"):
        for record in call.store.items[kind].values():
            link = record.get("shared_link") or {}
            if url in (link.get("url"), link.get("download_url")) and record.get("item_status") == "active":
                if link.get("_password") and link["_password"] != values.get("shared_link_password"):
                    raise BoxError(403, "incorrect_shared_item_password", "Incorrect shared item password")
                return 200, call.store.render(record, call.fields)
    raise BoxError(404, "not_found", "Invalid value '%s'. 'shared_link' not found" % url, "shared_link")


@route("GET", r"/2\.0/search")
def search(call):
    store, q = call.store, call.query
    query = (q.get("query") or "").lower()
    if not query and not q.get("mdfilters"):
        raise BoxError(400, "bad_request", "'query' or 'mdfilters' is required", "query")
    if q.get("mdfilters"):
        raise BoxError(400, "bad_request", "No metadata template is known.", "mdfilters")
    status = {"trashed_only": ("trashed",), "all_items": ("active", "trashed")}.get(
        q.get("trash_content"), ("active",))
    kinds = [q["type"]] if q.get("type") in ("file", "folder") else ["folder", "file"]
    content_types = (q.get("content_types") or "name,description,file_content,comments").split(",")
    owners = set(filter(None, (q.get("owner_user_ids") or "").split(",")))
    ancestors = set(filter(None, (q.get("ancestor_folder_ids") or "").split(",")))
    extensions = set(filter(None, (q.get("file_extensions") or "").lower().split(",")))
    found = []
    for kind in kinds:
        for record in store.items[kind].values():
            texts = {"name": record.get("name"), "description": record.get("description"),
                     "file_content": store.contents.get(record["id"], b"").decode("utf-8", "replace"),
                     "comments": " ".join(c["message"] for c in store.items["comment"].values()
                                          if c["item"] == {"type": kind, "id": record["id"]})}
            if (record["id"] != "0" and record.get("item_status") in status
                    and any(query in (texts.get(t) or "").lower() for t in content_types)
                    and in_range(record.get("created_at"), q.get("created_at_range"), parse_time, "created_at_range")
                    and in_range(record.get("modified_at"), q.get("updated_at_range"), parse_time, "updated_at_range")
                    and in_range(store.size(record), q.get("size_range"), to_int, "size_range")
                    and (not owners or record.get("owned_by") in owners)
                    and (not ancestors or ancestors & {f["id"] for f in store.ancestors(record)})
                    and (not extensions or kind == "file"
                         and os.path.splitext(record["name"])[1].lstrip(".").lower() in extensions)):
                found.append(record)
    return call.page(sorted(found, key=lambda r: int(r["id"])))


# ---- the other objects ----

@route("GET", r"/2\.0/users/me")
def me(call):
    return 200, call.store.render(call.store.items["user"][call.user], call.fields)


@route("GET", r"/2\.0/(collaborations|comments|groups|group_memberships|tasks|task_assignments|users)/(\d+)")
def get_object(call, plural, object_id):
    return 200, call.store.render(call.store.get(PLURAL[plural], object_id), call.fields)


@route("PUT", r"/2\.0/(collaborations|comments|groups|group_memberships|tasks|task_assignments|users)/(\d+)")
def update_object(call, plural, object_id):
    kind = PLURAL[plural]
    record = call.store.get(kind, object_id)
    for key in UPDATABLE[kind]:
        if key in call.body:
            record[key] = call.body[key]
    if kind == "task_assignment" and "resolution_state" in call.body:
        record["completed_at"] = stamp() if call.body["resolution_state"] in ("completed", "approved",
                                                                              "rejected") else None
    record["modified_at"] = stamp()
    return 200, call.store.render(record, call.fields)


@route("DELETE", r"/2\.0/(collaborations|comments|groups|group_memberships|tasks|task_assignments|users)/(\d+)")
def delete_object(call, plural, object_id):
    store, kind = call.store, PLURAL[plural]
    store.get(kind, object_id)
    del store.items[kind][object_id]
    dependants = {"group": ("group_membership", "group"), "user": ("group_membership", "user"),
                  "task": ("task_assignment", "task")}.get(kind)
    if dependants:
        child_kind, key = dependants
        for child in [c for c in store.items[child_kind].values() if c.get(key) in (object_id, {"type": kind,
                                                                                                "id": object_id})]:
            del store.items[child_kind][child["id"]]
    return 204, None


@route("GET", r"/2\.0/(folders|groups|files|users|tasks)/(\d+)/(collaborations|memberships|comments|tasks|assignments)")
def list_of(call, plural, owner_id, listed):
    store, kind = call.store, PLURAL[plural]
    store.get(kind, owner_id)
    if (kind, listed) == ("folder", "collaborations"):
        found = [c for c in store.items["collaboration"].values() if c["item"] == {"type": "folder", "id": owner_id}]
    elif (kind, listed) == ("group", "collaborations"):
        found = [c for c in store.items["collaboration"].values()
                 if c["accessible_by"] == {"type": "group", "id": owner_id}]
    elif listed == "memberships" and kind in ("group", "user"):
        found = [m for m in store.items["group_membership"].values() if m[kind] == owner_id]
    elif (kind, listed) == ("file", "comments"):
        found = [c for c in store.items["comment"].values() if c["item"] == {"type": "file", "id": owner_id}]
    elif (kind, listed) == ("file", "tasks"):
        found = [t for t in store.items["task"].values() if t["item"] == {"type": "file", "id": owner_id}]
    elif (kind, listed) == ("task", "assignments"):
        found = [a for a in store.items["task_assignment"].values() if a["task"] == {"type": "task", "id": owner_id}]
    else:
        raise BoxError(404, "not_found", "Not Found")
    return call.page(sorted(found, key=lambda r: int(r["id"])))


@route("GET", r"/2\.0/(groups|users)")
def list_all(call, plural):
    records = sorted(call.store.items[PLURAL[plural]].values(), key=lambda r: int(r["id"]))
    term = (call.query.get("filter_term") or "").lower()
    if term:
        records = [r for r in records if r["name"].lower().startswith(term) or r.get("login", "").lower().startswith(term)]
    return call.page(records)


def required(body, *names):
    for name in names:
        if body.get(name) in (None, "", {}):
            raise BoxError(400, "bad_request", "'%s' is required" % name, name)


@route("POST", r"/2\.0/(collaborations|comments|groups|group_memberships|tasks|task_assignments|users)")
def create_object(call, plural):
    store, body, kind, moment = call.store, call.body, PLURAL[plural], stamp()
    record = {"type": kind, "id": store.new_id(), "created_at": moment, "modified_at": moment}
    if kind == "collaboration":
        required(body, "item", "accessible_by", "role")
        item = store.ref(body["item"])
        try:
            who = store.ref(body["accessible_by"])
            accessible, status = {"type": who["type"], "id": who["id"]}, "accepted"
        except BoxError:
            if not body["accessible_by"].get("login"):
                raise
            accessible = {"type": "user", "id": None, "name": "", "login": body["accessible_by"]["login"]}
            status = "pending"
        record.update(item={"type": item["type"], "id": item["id"]}, accessible_by=accessible, role=body["role"],
                      status=status, created_by=call.user, expires_at=None,
                      acknowledged_at=moment if status == "accepted" else None)
    elif kind == "comment":
        required(body, "item")
        if not body.get("message") and not body.get("tagged_message"):
            raise BoxError(400, "bad_request", "'message' is required", "message")
        item = store.ref(body["item"])
        record.update(item={"type": item["type"], "id": item["id"]}, message=body.get("message") or re.sub(
            r"@\[\d+:([^\]]*)\]", r"@\1", body["tagged_message"]), is_reply_comment=item["type"] == "comment",
                      created_by=call.user, modified_by=call.user)
        if body.get("tagged_message"):
            record["tagged_message"] = body["tagged_message"]
    elif kind == "group":
        required(body, "name")
        if any(g["name"] == body["name"] for g in store.items["group"].values()):
            raise BoxError(409, "conflict", "Group with the same name already exists")
        record.update({k: body.get(k) for k in UPDATABLE["group"]}, group_type="managed_group")
        record.setdefault("invitability_level", "admins_only")
    elif kind == "group_membership":
        required(body, "user", "group")
        user, group = store.ref(dict(body["user"], type="user")), store.ref(dict(body["group"], type="group"))
        if any(m["user"] == user["id"] and m["group"] == group["id"] for m in store.items[kind].values()):
            raise BoxError(409, "conflict", "User is already a member of the group")
        record.update(user=user["id"], group=group["id"], role=body.get("role") or "member")
    elif kind == "task":
        required(body, "item")
        item = store.ref(dict(body["item"], type="file"))
        record.update(item={"type": "file", "id": item["id"]}, due_at=body.get("due_at"),
                      action=body.get("action") or "review", message=body.get("message") or "",
                      is_completed=False, created_by=call.user, completion_rule="all_assignees")
    elif kind == "task_assignment":
        required(body, "task", "assign_to")
        task = store.ref(dict(body["task"], type="task"))
        user = store.ref(dict(body["assign_to"], type="user"))
        record.update(task={"type": "task", "id": task["id"]}, item=task["item"], assigned_to=user["id"],
                      assigned_by=call.user, message=body.get("message") or "", completed_at=None,
                      assigned_at=moment, reminded_at=None, resolution_state="incomplete")
    else:
        required(body, "login", "name")
        if any(u["login"].lower() == body["login"].lower() for u in store.items["user"].values()):
            raise BoxError(409, "user_login_already_used", "User with the specified login already exists")
        record.update({k: body.get(k) for k in UPDATABLE["user"] if k in body}, login=body["login"])
        record.setdefault("status", "active")
        record.update(space_used=0, avatar_url="https://app.box.com/api/avatar/large/" + record["id"])
    store.items[kind][record["id"]] = record
    if kind in ("collaboration", "comment", "task"):
        store.event(call.user, {"collaboration": "COLLAB_INVITE_COLLABORATOR", "comment": "COMMENT_CREATE",
                                "task": "TASK_ASSIGNMENT_CREATE"}[kind], store.items[record["item"]["type"]][
                        record["item"]["id"]])
    return 201, store.render(record, call.fields)


@route("GET", r"/2\.0/events")
def events(call):
    store, q = call.store, call.query
    stream = q.get("stream_type", "all")
    if stream not in ("all", "changes", "sync", "admin_logs"):
        raise BoxError(400, "bad_request", "Invalid value '%s'." % stream, "stream_type")
    position = q.get("stream_position", "0")
    if position == "now":
        return 200, {"chunk_size": 0, "next_stream_position": len(store.events), "entries": []}
    position = to_int(position, "stream_position")
    limit = min(to_int(q.get("limit", "100"), "limit"), int(store.settings.get("max_limit", 1000)))
    after = parse_time(q["created_after"], "created_after") if q.get("created_after") else None
    before = parse_time(q["created_before"], "created_before") if q.get("created_before") else None
    types = set(filter(None, (q.get("event_type") or "").split(",")))
    entries = []
    while position < len(store.events) and len(entries) < limit:
        event = store.events[position]
        moment = parse_time(event["created_at"], "created_at")
        if ((stream in ("all", "admin_logs") or event["source"]["type"] in ("file", "folder"))
                and (not after or moment >= after) and (not before or moment <= before)
                and (not types or event["event_type"] in types)):
            entries.append(store.render(event, call.fields))
        position += 1
    return 200, {"chunk_size": len(entries), "next_stream_position": position, "entries": entries}


# ---- OAuth ----

@route("GET", r"/api/oauth2/authorize")
def authorize(call):
    store, q = call.store, call.query
    client = store.clients.get(q.get("client_id"))
    if client is None:
        return 400, "invalid_client: the client_id is not known", {}
    redirect = q.get("redirect_uri") or client.get("redirect_uri")
    if not redirect or client.get("redirect_uri") and not redirect.startswith(client["redirect_uri"]):
        return 400, "redirect_uri_mismatch: the redirect_uri is not that of the client", {}
    answer = {"state": q["state"]} if "state" in q else {}
    if q.get("response_type") != "code":
        answer.update(error="unsupported_response_type")
    else:
        code = secrets.token_urlsafe(24)
        lifetime = int(store.settings.get("code_lifetime", 30))
        store.codes[code] = {"client_id": client["client_id"], "redirect_uri": q.get("redirect_uri"),
                             "user": client.get("user") or next(iter(store.items["user"])),
                             "expires": now() + datetime.timedelta(seconds=lifetime)}
        answer["code"] = code
    return 302, None, {"Location": redirect + ("&" if "?" in redirect else "?") + urlencode(answer)}


@route("POST", r"/oauth2/token")
def token(call):
    store = call.store
    form = dict(parse_qsl(call.raw.decode("utf-8")))
    basic = call.headers.get("Authorization", "")
    if basic.lower().startswith("basic "):
        client_id, _, secret = base64.b64decode(basic[6:]).decode().partition(":")
        form.setdefault("client_id", client_id)
        form.setdefault("client_secret", secret)
    client = store.clients.get(form.get("client_id"))
    if client is None or client.get("client_secret") != form.get("client_secret"):
        raise OAuthError("invalid_client", "The client credentials are invalid")
    grant = form.get("grant_type")
    if grant == "authorization_code":
        code = store.codes.pop(form.get("code", ""), None)
        if code is None or code["client_id"] != client["client_id"] or code["expires"] < now():
            raise OAuthError("invalid_grant", "Auth code doesn't exist or is invalid for the client")
        if code["redirect_uri"] and form.get("redirect_uri") and code["redirect_uri"] != form["redirect_uri"]:
            raise OAuthError("invalid_grant", "The redirect_uri does not match the one authorized")
        user = code["user"]
    elif grant == "refresh_token":
        refresh = store.refresh_tokens.get(form.get("refresh_token", ""))
        if refresh is None or refresh.get("client_id", client["client_id"]) != client["client_id"]:
            raise OAuthError("invalid_grant", "Invalid refresh token")
        del store.refresh_tokens[form["refresh_token"]]
        user = refresh["user"]
    else:
        raise OAuthError("unsupported_grant_type", "Grant type is not supported")
    return 200, store.issue_tokens(user, client["client_id"])


# ---- serving ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    scheme = "http"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        while self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            size = int(self.rfile.readline().split(b";")[0], 16)
            raw += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                break
        call = Call(self.store, method, url.path, dict(parse_qsl(url.query, keep_blank_values=True)), self.headers, raw)
        headers = {}
        try:
            with self.store.lock:
                answer = self.run(call)
            status, payload = answer[0], answer[1]
            headers = answer[2] if len(answer) > 2 else {}
        except BoxError as e:
            status, payload, headers = e.status, e.body(), e.headers
            if getattr(e, "conflict", None):
                payload["context_info"] = {"conflicts": [e.conflict]}
        except OAuthError as e:
            status, payload = 400, {"error": e.error, "error_description": e.description}
        self.reply(status, payload, headers)

    def run(self, call):
        allowed = False
        for method, pattern, function in ROUTES:
            match = pattern.match(call.path)
            if match and method == call.method:
                if call.path.startswith(("/2.0/", "/api/2.0/")):
                    self.authenticate(call)
                return function(call, *[g for g in match.groups() if g is not None])
            allowed = allowed or bool(match)
        if allowed:
            raise BoxError(405, "method_not_allowed", "Method Not Allowed")
        raise BoxError(404, "not_found", "Not Found")

    def authenticate(self, call):
        scheme, _, value = (self.headers.get("Authorization") or "").partition(" ")
        token = self.store.tokens.get(value.strip()) if scheme.lower() == "bearer" else None
        if token is None or token["expires"] and token["expires"] < now():
            raise BoxError(401, "unauthorized", "Unauthorized", headers={
                "WWW-Authenticate": 'Bearer realm="Service", error="invalid_token", '
                                    'error_description="The access token provided is invalid."'})
        call.user = token["user"]

    def reply(self, status, payload, headers):
        if isinstance(payload, bytes):
            body, kind = payload, "application/octet-stream"
        elif isinstance(payload, str):
            body, kind = payload.encode(), "text/plain; charset=utf-8"
        elif payload is None:
            body, kind = b"", None
        else:
            body, kind = json.dumps(strip_private(payload)).encode(), "application/json"
        self.send_response(status)
        if kind:
            self.send_header("Content-Type", kind)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        if os.environ.get("BOX_STUB_LOG"):
            super().log_message(format, *args)


def strip_private(value):
    if isinstance(value, dict):
        return {k: strip_private(v) for k, v in value.items() if not k.startswith("_")}
    if isinstance(value, list):
        return [strip_private(v) for v in value]
    return value


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("BOX_STUB_PORT", "8765"))
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                                    "box_data.json")
    with open(data_file, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    if len(sys.argv) > 4:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(sys.argv[3], sys.argv[4])
        server.socket = context.wrap_socket(server.socket, server_side=True)
        Handler.scheme = "https"
    print("Box stand-in listening on %s://127.0.0.1:%d" % (Handler.scheme, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
