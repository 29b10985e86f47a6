"""What the stand-in servers of this folder share: starting one of them alone on its port."""

import argparse
import os
from http.server import ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def alone(name, description, port, data_file, build_handler, argv=None):
    """Parses --host, --port and --data, and serves build_handler(data path) until interrupted."""
    ap = argparse.ArgumentParser(description=description)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=port)
    ap.add_argument("--data", default=os.path.join(HERE, data_file))
    args = ap.parse_args(argv)
    server = ThreadingHTTPServer((args.host, args.port), build_handler(args.data))
    print("%s stand-in on http://%s:%d/" % (name, args.host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
