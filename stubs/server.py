#!/usr/bin/env python3
"""A stand-in for the station's server (radio.example) and the update server (updates.example).

Serves one data folder (the site) over http on port 80 and https on port 443, for both names:
  GET  /<mount>              the site's music/ as an endless, paced stream (ICY titles on request;
                             mounts ending in .aac play the .aac tracks, the others the .mp3 ones)
  GET  /android/repo.js      (updates.example) JSON rows [modified seconds, size, file name] of
                             the site's android/*.apk
  POST /feedback             form field msg        -> logged, answered "received: <msg>"
  POST /postAndroidReport    form field report     -> logged, answered with the report's number
  GET  /donate/?hash=&comment=                     -> logged, answered with a line naming the code
  GET  /<file>               any other file of the site, as it is
Every POST and donation is one JSON line in <site>/received.log.
Usage: server.py [DATA_DIR]   (TLS files and the pid file live in tls/ beside this file)
"""
import html, itertools, json, mimetypes, os, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

LISTEN = "127.0.0.1"
HERE = Path(__file__).resolve().parent
TLS = HERE / "tls"
SITE = Path(sys.argv[1] if len(sys.argv) > 1 else HERE / "data").resolve()
LOG = SITE / "received.log"
META_INT = 8192     # audio bytes between two ICY metadata blocks
BURST = 2.0         # seconds of audio sent at once when a stream starts
LOCK = threading.Lock()
NOT_MOUNTS = {".js", ".json", ".jpg", ".jpeg", ".png", ".gif", ".ico", ".html", ".htm", ".css",
              ".txt", ".log", ".apk"}  # a missing /x.js or /x.png is a 404, not a stream
MP3_KBPS = {3: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
            2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}
AAC_RATES = [96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350]
QUIET = (BrokenPipeError, ConnectionResetError, ConnectionAbortedError, TimeoutError,
         ssl.SSLEOFError, ssl.SSLZeroReturnError)  # a client that went away: not worth a log line


def load_track(path):
    """The track's audio without ID3 tags, and its bytes per second found from the frame headers
    (MPEG layer III or AAC ADTS)."""
    data = path.read_bytes()
    if data[:3] == b"ID3":
        data = data[10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9]):]
    if data[-128:-125] == b"TAG":
        data = data[:-128]
    pos = samples = 0
    rate = 44100
    try:
        while pos + 7 <= len(data) and data[pos] == 0xFF and data[pos + 1] & 0xE0 == 0xE0:
            b1, b2 = data[pos + 1], data[pos + 2]
            if path.suffix.lower() == ".aac":
                rate, frame = AAC_RATES[(b2 >> 2) & 15], 1024
                size = ((data[pos + 3] & 3) << 11) | (data[pos + 4] << 3) | (data[pos + 5] >> 5)
            else:  # version bits: 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
                ver = (b1 >> 3) & 3
                rate = [44100, 48000, 32000][(b2 >> 2) & 3] >> {3: 0, 2: 1, 0: 2}[ver]
                frame = 1152 if ver == 3 else 576
                size = frame // 8 * 1000 * MP3_KBPS[3 if ver == 3 else 2][b2 >> 4] // rate + ((b2 >> 1) & 1)
            if size < 7:
                break
            pos, samples = pos + size, samples + frame
    except (IndexError, KeyError):
        pass
    return data, (pos * rate / samples if samples else 16000)


def record(kind, url, fields):
    """Appends one JSON line to the received log; a report also gets its number (1, 2, 3 ...
    counted over the reports already in the log) as "n"."""
    with LOCK:
        entry = {"time": time.strftime("%Y-%m-%dT%H:%M:%S%z"), "kind": kind, "url": url}
        if kind == "report":
            old = LOG.read_text("utf-8").splitlines() if LOG.exists() else []
            entry["n"] = 1 + sum(1 for line in old if '"kind": "report"' in line)
        entry.update(fields)
        with LOG.open("a", encoding="utf-8") as f:
            f.write(json.dumps(entry, ensure_ascii=False) + "\n")
        return entry


class Handler(BaseHTTPRequestHandler):
    timeout = 60

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.settimeout(self.timeout)
            self.request.do_handshake()
        super().setup()

    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        body = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def url(self, path):
        scheme = "https" if isinstance(self.request, ssl.SSLSocket) else "http"
        return "%s://%s%s" % (scheme, self.headers.get("Host", ""), path)

    def form(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        return {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}

    def do_POST(self):
        path = urlsplit(self.path).path
        fields = self.form()
        if path == "/feedback" and "msg" in fields:
            record("feedback", self.url(path), fields)
            self.reply(200, "received: %s\n" % fields["msg"])
        elif path == "/postAndroidReport" and "report" in fields:
            self.reply(200, str(record("report", self.url(path), fields)["n"]))
        else:
            self.reply(400 if path in ("/feedback", "/postAndroidReport") else 404,
                       "%s: no such form here\n" % path)

    def do_GET(self):
        split = urlsplit(self.path)
        path = unquote(split.path)
        host = self.headers.get("Host", "").split(":")[0].lower()
        file = (SITE / path.lstrip("/")).resolve()
        if path == "/android/repo.js" and host == "updates.example":
            apks = [(int(p.stat().st_mtime), p.stat().st_size, p.name) for p in (SITE / "android").glob("*.apk")]
            self.reply(200, json.dumps(sorted(apks, key=lambda r: (-r[0], r[2]))) + "\n",
                       "application/javascript; charset=utf-8")
        elif path.rstrip("/") == "/donate":
            fields = {k: v[0] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
            if not fields.get("hash"):
                return self.reply(400, "No code received.\n")
            record("donate", self.url(self.path), fields)
            self.reply(200, "Code %s received, thank you!\n" % html.escape(fields["hash"]))
        elif file != SITE and SITE not in file.parents:
            self.reply(404, "outside the site\n")
        elif file.is_file():
            ctype = "application/javascript" if file.suffix == ".js" else mimetypes.guess_type(file.name)[0]
            ctype = ctype or ("application/octet-stream" if file.suffix else "text/plain")
            self.reply(200, file.read_bytes(), ctype + ("; charset=utf-8" if ctype.startswith(("text/", "application/javascript")) else ""))
        elif file.is_dir():
            links = "".join('<a href="%s">%s</a><br>\n' % ((html.escape(p.name + "/" * p.is_dir()),) * 2)
                            for p in sorted(file.iterdir()))
            self.reply(200, "<html><body>\n%s</body></html>\n" % links, "text/html; charset=utf-8")
        elif path.count("/") == 1 and file.suffix.lower() not in NOT_MOUNTS:
            self.stream(path[1:])
        else:
            self.reply(404, "%s: not in the site\n" % path)

    def stream(self, mount):
        suffix = ".aac" if mount.lower().endswith(".aac") else ".mp3"
        tracks = sorted(p for p in (SITE / "music").glob("*") if p.suffix.lower() == suffix)
        if not tracks:
            return self.reply(404, "no %s tracks in the site's music folder\n" % suffix)
        icy = self.headers.get("Icy-MetaData", "").strip() == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/aacp" if suffix == ".aac" else "audio/mpeg")
        self.send_header("icy-name", mount)
        if icy:
            self.send_header("icy-metaint", str(META_INT))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        left, due = META_INT, time.monotonic() - BURST
        try:
            for path in itertools.cycle(tracks):
                data, rate = load_track(path)
                title = ("StreamTitle='%s';" % path.stem).encode("utf-8")[:255 * 16]
                blocks = -(-len(title) // 16)  # ICY: one length byte (in 16-byte units), NUL-padded text
                meta = bytes([blocks]) + title.ljust(blocks * 16, b"\0")
                due += 0 if data else 1.0  # an empty file: wait instead of spinning
                for i in range(0, len(data), 4096):
                    chunk = data[i:i + 4096]
                    due += len(chunk) / rate
                    while icy and len(chunk) >= left:
                        self.wfile.write(chunk[:left] + meta)
                        chunk, left = chunk[left:], META_INT
                    self.wfile.write(chunk)
                    left -= len(chunk)
                    time.sleep(max(0.0, due - time.monotonic()))
        except QUIET + (ssl.SSLError,):
            self.close_connection = True


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 32

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, QUIET):  # one line, no traceback
            sys.stderr.write("%s: %s: %s\n" % (client_address[0], type(err).__name__, err))


class TLSServer(Server):
    def get_request(self):
        sock, addr = self.socket.accept()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr


def main():
    servers = [Server((LISTEN, 80), Handler), TLSServer((LISTEN, 443), Handler)]
    servers[1].context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    servers[1].context.load_cert_chain(TLS / "cert.pem", TLS / "key.pem")
    (TLS / "server.pid").write_text("%d\n%s\n" % (os.getpid(), SITE))
    print("serving %s on ports 80 and 443" % SITE, flush=True)
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    for t in threads:
        t.start()
    for t in threads:
        t.join()


if __name__ == "__main__":
    main()
