#!/usr/bin/python3
"""A stand-in for the intake service that IntakeApi calls, for running the app here; not the real
service. Plates are read by Tesseract (Debian's tesseract-ocr), thumbnails made with PIL
(python3-pil). Listens on 127.0.0.1 only.

    /usr/bin/python3 stubs/intake_server.py PORT [TUNNEL_KEY]

With a tunnel key, a request whose X-ASL-Tunnel-Key differs is answered 403."""
import base64, binascii, io, json, re, subprocess, sys, tempfile, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from PIL import Image

MAX_IMAGE_BYTES = 8 * 1024 * 1024
KEY = sys.argv[2] if len(sys.argv) > 2 else ""
ENGINE = subprocess.run(["tesseract", "--version"], capture_output=True, text=True).stdout.split("\n")[0]
subs = {}
lock = threading.Lock()


def tesseract(path, psm):
    """The plate (letters and digits, upper-cased) and word confidences read in one page mode."""
    tsv = subprocess.run(["tesseract", path, "stdout", "--psm", str(psm), "tsv"],
                         capture_output=True, text=True, check=True).stdout
    words = [row.split("\t") for row in tsv.splitlines()[1:]]
    words = [w for w in words if len(w) == 12 and w[11].strip() and float(w[10]) >= 0]
    return re.sub(r"[^A-Z0-9]", "", "".join(w[11] for w in words).upper()), [float(w[10]) for w in words]


def read(sub, data):
    with lock:
        sub["status"] = "processing"
    try:
        image = Image.open(io.BytesIO(data))
        image.load()
        with tempfile.NamedTemporaryFile(suffix=".png") as f:
            image.convert("L").save(f.name)
            (line, confs), (block, block_confs) = tesseract(f.name, 7), tesseract(f.name, 6)
    except Exception as e:
        with lock:
            sub.update(status="failed", error=f"The reader could not open this image ({type(e).__name__}).")
        return
    readings = list(dict.fromkeys(p for p in (line, block) if p))
    confs = confs if line else block_confs
    mean = sum(confs) / len(confs) if confs else 0
    band = "high" if mean >= 85 else "medium" if mean >= 60 else "low"
    plate = readings[0] if readings else None
    thumb = io.BytesIO()
    image.thumbnail((160, 160))
    image.convert("RGB").save(thumb, "PNG")
    result = {
        "plate": plate, "decision": "READ" if plate else "UNREADABLE", "review": band != "high",
        "confidence_band": band, "ambiguous": len(readings) > 1, "candidates": readings,
        "message": f"Read {plate} with {band} confidence." if plate else "No characters could be read in this photo.",
        "thumb_png_b64": base64.b64encode(thumb.getvalue()).decode(), "engine_version": ENGINE,
    }
    with lock:
        sub.update(status="done", result=result)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        with lock:
            body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def allowed(self):
        if KEY and self.headers.get("X-ASL-Tunnel-Key") != KEY:
            self.answer(403, {"error": "Wrong tunnel key."})
            return False
        return True

    def submission(self, pattern):
        """The submission that the path names; else None, with 404 answered."""
        m = re.fullmatch(pattern, self.path)
        if m and m[1] in subs:
            return subs[m[1]]
        self.answer(404, {"error": "No such submission."})

    def json_body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return None

    def do_GET(self):
        if self.allowed() and (sub := self.submission(r"/v1/submissions/(\w+)")) is not None:
            self.answer(200, sub)

    def do_POST(self):
        if not self.allowed():
            return
        if self.path == "/v1/submissions":
            return self.submit(self.json_body())
        sub = self.submission(r"/v1/submissions/(\w+)/feedback")
        if sub is None:
            return
        body = self.json_body()
        if not isinstance(body, dict) or not isinstance(body.get("correct"), bool):
            return self.answer(400, {"error": "correct must be true or false."})
        with lock:
            sub["feedback"] = {"correct": body["correct"], "plate": body.get("plate")}
        self.answer(200, sub)

    def submit(self, body):
        try:
            data = base64.b64decode(body["image_b64"], validate=True)
        except (TypeError, KeyError, binascii.Error):
            return self.answer(400, {"error": "The body must be JSON with image_b64 in base64."})
        if (body.get("consent") or {}).get("own_or_authorized") is not True:
            return self.answer(400, {"error": "Without consent nothing is processed."})
        if len(data) > MAX_IMAGE_BYTES:
            return self.answer(413, {"error": "The image is too large."})
        sub_id = uuid.uuid4().hex
        subs[sub_id] = sub = {"id": sub_id, "status": "queued"}
        threading.Thread(target=read, args=(sub, data), daemon=True).start()
        self.answer(201, {"id": sub_id, "poll_after_s": 1})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
