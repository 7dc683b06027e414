#!/usr/bin/env python3
# Stand-in for the sing-box core (libsingbox.so, not served), run as `run -c FILE --disable-color`.
# It listens on 127.0.0.1 at the first inbound's listen_port and relays each connection's bytes both
# ways to the first outbound's server:server_port; it answers nothing itself. Logs go to stdout.
import json
import socket
import sys
import threading


def log(level, msg):
    print(f"{level} {msg}", flush=True)


def pipe(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def serve(client, target):
    try:
        upstream = socket.create_connection(target, timeout=5)
        upstream.settimeout(None)
    except OSError as e:
        log("ERROR", f"outbound dial {target[0]}:{target[1]}: {e}")
        client.close()
        return
    threading.Thread(target=pipe, args=(upstream, client), daemon=True).start()
    pipe(client, upstream)


def main(argv):
    if len(argv) < 3 or argv[0] != "run" or argv[1] != "-c":
        log("FATAL", "usage: run -c CONFIG")
        return 2
    try:
        with open(argv[2], encoding="utf-8") as f:
            config = json.load(f)
        inbound = config["inbounds"][0]
        outbound = config["outbounds"][0]
        port = int(inbound["listen_port"])
        target = (outbound["server"], int(outbound["server_port"]))
    except (OSError, ValueError, KeyError, IndexError, TypeError) as e:
        log("ERROR", f"decode config: {e!r}")
        return 1
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        server.bind(("127.0.0.1", port))
    except OSError as e:
        log("ERROR", f"inbound listen 127.0.0.1:{port}: {e}")
        return 1
    server.listen(64)
    log("INFO", f"inbound/{inbound.get('type', 'mixed')}: 127.0.0.1:{port} -> {target[0]}:{target[1]}")
    while True:
        client, _ = server.accept()
        threading.Thread(target=serve, args=(client, target), daemon=True).start()


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
