#!/usr/bin/env python3
"""Starts the four stand-in servers of this folder in one process, each on its own port:
the host app's feeds (feed_server.py), the patient portal (portal_server.py), Google Fit
(googlefit_server.py) and the proximity SDK's backend (signal_server.py).

Run:  python3 stubs/servers/run_all.py [--host 127.0.0.1] [--feed-port 8090] [--portal-port 8091]
                                      [--fit-port 8092] [--signal-port 8093]
Use --host 0.0.0.0 to reach them from an emulator or a device on the network.
"""

import argparse
import os
import sys
import threading
from http.server import ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import feed_server  # noqa: E402
import googlefit_server  # noqa: E402
import portal_server  # noqa: E402
import signal_server  # noqa: E402


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--feed-port", type=int, default=8090)
    ap.add_argument("--portal-port", type=int, default=8091)
    ap.add_argument("--fit-port", type=int, default=8092)
    ap.add_argument("--signal-port", type=int, default=8093)
    args = ap.parse_args()
    here = os.path.dirname(os.path.abspath(__file__))
    servers = [
        ("feed", ThreadingHTTPServer((args.host, args.feed_port), feed_server.make_handler(
            feed_server.Feeds(feed_server.FeedData(os.path.join(here, "feed_data.json")))))),
        ("portal", ThreadingHTTPServer((args.host, args.portal_port), portal_server.make_handler(
            portal_server.Portal(os.path.join(here, "portal_data.json"))))),
        ("googlefit", ThreadingHTTPServer((args.host, args.fit_port), googlefit_server.make_handler(
            googlefit_server.Fit(os.path.join(here, "googlefit_data.json"))))),
        ("signal", ThreadingHTTPServer((args.host, args.signal_port), signal_server.make_handler(
            signal_server.Backend(os.path.join(here, "signal_data.json"))))),
    ]
    threads = []
    for name, server in servers:
        print("%s stand-in on http://%s:%d/" % (name, args.host, server.server_address[1]), flush=True)
        thread = threading.Thread(target=server.serve_forever, daemon=True)
        thread.start()
        threads.append(thread)
    try:
        for thread in threads:
            thread.join()
    except KeyboardInterrupt:
        for _, server in servers:
            server.shutdown()


if __name__ == "__main__":
    main()
