#!/usr/bin/env python3
"""Stand-in for the QoS server, on 127.0.0.1 only.

HTTP GET /get_strategy?scene=...&ip=... answers with the strategies of the strategy file whose
scene matches, and every speed-server port that file lists answers each UDP ping with its seq and cmd.
"""
import argparse, json, os, socket, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

parser = argparse.ArgumentParser()
parser.add_argument("--http-port", type=int, default=8765)
parser.add_argument("--strategies", default=os.path.join(os.path.dirname(__file__), "strategy.json"))
args = parser.parse_args()
with open(args.strategies) as f:
    strategies = json.load(f)["data"]


class StrategyHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/get_strategy":
            self.send_error(404)
            return
        scene = parse_qs(url.query).get("scene", [""])[0]
        body = json.dumps({"data": [s for s in strategies if s["scene"] == scene]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def pong(port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    while True:
        data, peer = sock.recvfrom(2048)
        try:
            ping = json.loads(data)
        except ValueError:
            continue
        sock.sendto(json.dumps({"cmd": ping.get("cmd"), "seq": ping.get("seq")}).encode(), peer)


for port in sorted({s["port"] for strategy in strategies for s in strategy["speed_servers"]}):
    threading.Thread(target=pong, args=(port,), daemon=True).start()
print(f"QoS stand-in: HTTP on 127.0.0.1:{args.http_port}", flush=True)
ThreadingHTTPServer(("127.0.0.1", args.http_port), StrategyHandler).serve_forever()
