"""Stand-in for the Discord API (REST and gateway) that the plug-in's JDA bot talks to over TLS on
127.0.0.1:443. Standard input "USERID NAME TEXT" is a direct message from that user; each message
the bot sends is printed as "to USERID: text". Any token is accepted."""
import base64, hashlib, itertools, json, os, ssl, struct, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "generated")
ids = itertools.count(100000)
BOT = {"id": str(next(ids)), "username": "AuthCodesBot", "discriminator": "0", "bot": True}
users, channels, gateways = {}, {}, []  # user id -> name, channel id -> user id, open gateways
lock = threading.Lock()


def user(uid):
    return {"id": uid, "username": users.get(uid, "user" + uid), "discriminator": "0", "bot": False}


def channel_of(uid):
    with lock:
        cid = next((c for c, u in channels.items() if u == uid), None) or str(next(ids))
        channels[cid] = uid
    return cid


def message(cid, author, text):
    return {"id": str(next(ids)), "type": 0, "channel_id": cid, "author": author, "content": text,
            "mentions": [], "mention_roles": []}


class Gateway:
    def __init__(self, handler):
        self.rfile, self.wfile, self.seq, self.send_lock = handler.rfile, handler.wfile, 0, threading.Lock()

    def send(self, payload):
        data = json.dumps(payload).encode()
        size = bytes([len(data)]) if len(data) < 126 else bytes([126]) + struct.pack(">H", len(data))
        with self.send_lock:
            self.wfile.write(b"\x81" + size + data)
            self.wfile.flush()

    def dispatch(self, event, data):
        self.seq += 1
        self.send({"op": 0, "t": event, "s": self.seq, "d": data})

    def receive(self):
        b0, b1 = self.rfile.read(2)
        size = b1 & 0x7F
        if size >= 126:
            size = int.from_bytes(self.rfile.read(2 if size == 126 else 8), "big")
        mask = self.rfile.read(4) if b1 & 0x80 else bytes(4)
        data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(size)))
        return b0 & 0x0F, data

    def run(self):
        self.send({"op": 10, "d": {"heartbeat_interval": 41250}})
        while True:
            opcode, data = self.receive()
            if opcode == 8:
                return
            if opcode != 1:
                continue
            payload = json.loads(data)
            if payload["op"] == 1:
                self.send({"op": 11})
            elif payload["op"] == 2:
                self.dispatch("READY", {"v": 10, "user": BOT, "guilds": [], "private_channels": [],
                                        "session_id": "standin", "resume_gateway_url": "wss://gateway.discord.gg"})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def answer(self, body):
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/api/v10/users/@me":
            return self.answer(BOT)
        key = self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
        self.end_headers()
        gateway = Gateway(self)
        gateways.append(gateway)
        try:
            gateway.run()
        except (OSError, ValueError):
            pass
        gateways.remove(gateway)
        self.close_connection = True

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path == "/api/v10/users/@me/channels":
            uid = str(body["recipient_id"])
            return self.answer({"id": channel_of(uid), "type": 1, "recipients": [user(uid)]})
        cid = self.path.split("/")[4]
        print("to %s: %s" % (channels.get(cid), body["content"]), flush=True)
        self.answer(message(cid, BOT, body["content"]))


def certificate():
    """Makes a certificate for both hosts, a trust store for Java and a hosts file at first start."""
    if not os.path.exists(os.path.join(HERE, "truststore.jks")):
        os.makedirs(HERE, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=discord.com",
                        "-addext", "subjectAltName=DNS:discord.com,DNS:gateway.discord.gg"],
                       cwd=HERE, check=True, stderr=subprocess.DEVNULL)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "discord", "-file", "cert.pem",
                        "-keystore", "truststore.jks", "-storetype", "JKS", "-storepass", "changeit"],
                       cwd=HERE, check=True)
        with open(os.path.join(HERE, "hosts"), "w") as hosts:
            hosts.write("127.0.0.1 discord.com gateway.discord.gg\n")
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    return context


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = certificate().wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("Discord stand-in on 127.0.0.1:443. Lines: USERID NAME TEXT", flush=True)
    for line in sys.stdin:
        parts = line.strip().split(" ", 2)
        if len(parts) == 3:
            users[parts[0]] = parts[1]
            for gateway in list(gateways):
                gateway.dispatch("MESSAGE_CREATE", message(channel_of(parts[0]), user(parts[0]), parts[2]))
