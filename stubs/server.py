#!/usr/bin/env python3
"""Stand-in for the survey server that the SDK talks to; the real one can't be had here.

python3 stubs/server.py PORT [DATA] serves on 127.0.0.1:PORT from DATA (default stubs/data.json).
Users, their attributes, completed surveys, answers and unclaimed rewards live in memory."""
import json
import os
import sys
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DATA = {}
USERS = {}


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def user(uid):
    return USERS.setdefault(uid, {"attributes": {}, "completed": set(), "answers": {}, "reward": 0})


def placement(tag):
    if tag not in DATA["placements"]:
        raise Failure(404, "Unknown placement")
    return DATA["placements"][tag]


def survey(tag, sid):
    return next((s for s in placement(tag).get("surveys", []) if s["surveyIdentifier"] == sid), None)


def open_surveys(u, tag):
    return [s for s in placement(tag).get("surveys", []) if s["surveyIdentifier"] not in u["completed"]]


def survey_available(u):
    return any(open_surveys(u, tag) for tag in DATA["placements"])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        self.answer(json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}"))

    def answer(self, body):
        url = urlsplit(self.path)
        params = body if body is not None else {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        try:
            if parts[:3] == ["api", "sdk", "v2"]:
                if params.get("api_key") not in DATA["api_keys"]:
                    raise Failure(401, "Unknown api key")
                if not params.get("sdk_user_id"):
                    raise Failure(400, "Missing sdk_user_id")
                data = self.api(self.command, parts[3:], params, user(params["sdk_user_id"]))
                self.send(200, json.dumps({"Data": data}), "application/json")
            elif parts[0] == "survey" and len(parts) == 3:
                self.survey_page(parts[1], parts[2], user(params.get("sdk_user_id", "")))
            elif parts == ["rewardcenter"]:
                self.reward_center(params.get("placement_id", ""), params.get("sdk_user_id", ""))
            else:
                raise Failure(404, "Not found")
        except Failure as failure:
            self.send(failure.status, json.dumps({"error": str(failure)}), "application/json")

    def api(self, method, route, p, u):
        match method, route:
            case "POST", ["appusers"]:
                if p.get("reset_profiler"):
                    u["attributes"].clear()
                    u["answers"].clear()
                return [{"survey_available": survey_available(u)}]
            case "GET", ["appusers", "rewards"]:
                quantity, u["reward"] = u["reward"], 0
                return [{"quantity": quantity, "survey_available": survey_available(u)}]
            case "POST", ["user_attributes"]:
                if p.get("clear_previous"):
                    u["attributes"].clear()
                u["attributes"].update(p.get("attributes") or {})
                return [{"attributes": u["attributes"]}]
            case "GET", ["placements", tag, "details"]:
                return [placement(tag).get("details", {})]
            case "GET", ["placements", tag, "surveys"]:
                return open_surveys(u, tag)
            case "GET", ["placements", tag, "surveys", sid, "can_show"]:
                if survey(tag, sid) is None:
                    return [{"can_show": False, "reason": "SURVEY_NOT_FOUND"}]
                if sid in u["completed"]:
                    return [{"can_show": False, "reason": "SURVEY_COMPLETED"}]
                return [{"can_show": True}]
            case "POST", ["placements", tag, "surveys", sid, "show"]:
                if survey(tag, sid) is None:
                    raise Failure(404, "Unknown survey")
                u["custom_params"] = p.get("custom_params")
                return [{"SurveyEntryLink": self.link(tag, sid, p["sdk_user_id"])}]
            case "GET", ["placements", tag, "quick_questions"]:
                return [q for q in placement(tag).get("quick_questions", []) if q["id"] not in u["answers"]][:1]
            case "POST", ["placements", tag, "quick_questions", qid, "answer"]:
                questions = placement(tag).get("quick_questions", [])
                question = next((q for q in questions if q["id"] == qid), None)
                if question is None:
                    raise Failure(404, "Unknown question")
                if p.get("answer") not in question["options"]:
                    raise Failure(400, "Answer is not an option")
                u["answers"][qid] = p["answer"]
                remaining = sum(q["id"] not in u["answers"] for q in questions)
                return [{"question_id": qid, "answer": p["answer"], "remaining": remaining}]
            case "GET", ["moments"]:
                tags = [p["placement_id"]] if p.get("placement_id") else list(DATA["placements"])
                for tag in tags:
                    for s in open_surveys(u, tag):
                        link = self.link(tag, s["surveyIdentifier"], p["sdk_user_id"])
                        return [{"cpi": round(s["rewardAmount"]), "link": link}]
                return []
        raise Failure(404, "Not found")

    def link(self, tag, sid, uid):
        return f"http://{self.headers['Host']}/survey/{quote(tag)}/{quote(sid)}?sdk_user_id={quote(uid)}"

    def survey_page(self, tag, sid, u):
        s = survey(tag, sid)
        if s is None:
            raise Failure(404, "Unknown survey")
        if sid not in u["completed"]:
            u["completed"].add(sid)
            u["reward"] += round(s["rewardAmount"])
        self.send(200, f"<html><body><h1>Thank you</h1><p>Survey {escape(sid)} is complete.</p></body></html>", "text/html")

    def reward_center(self, tag, uid):
        items = "".join(f'<li><a href="{escape(self.link(tag, s["surveyIdentifier"], uid))}">{escape(s["surveyIdentifier"])}: '
                        f'{s["rewardAmount"]} {escape(s.get("currencyName", ""))}</a></li>' for s in open_surveys(user(uid), tag))
        self.send(200, f"<html><body><h1>Surveys</h1><ul>{items}</ul></body></html>", "text/html")

    def send(self, status, text, content_type):
        payload = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data.json")
    with open(path) as data_file:
        DATA.update(json.load(data_file))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"Stand-in survey server on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
