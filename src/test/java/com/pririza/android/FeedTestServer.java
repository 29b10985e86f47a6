/*
 * Serves requests on a loopback port chosen by the system. For each request it parses the query
 * string and the form body into maps, stores the result in a shared list, and replies with
 * whatever XML the Responder builds. Tests read baseUrl to point the app at the server, inspect
 * requests() afterwards and call stop when done; feed and record build the reply XML.
 */
package com.pririza.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A feed host for the tests on 127.0.0.1: records every request and answers with the XML that
 * the test's responder builds from it.
 */
public class FeedTestServer {

	static {
		// Retrofit hands its callbacks to the main thread, as on a device, only when the VM name
		// says Android; on the test JVM they would run on OkHttp's threads.
		System.setProperty("java.vm.name", "Dalvik");
	}

	/** One request as the server received it. */
	public static class Request {
		public final String method;
		public final String path;
		/**
		 * Decoded query and form pairs, kept in arrival order; empty when the request has none.
		 */
		public final Map<String, String> query;
		public final Map<String, String> form;

		Request(String method, String path, Map<String, String> query, Map<String, String> form) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.form = form;
		}
	}

	/** Builds the reply body for a request; null answers 404. */
	public interface Responder {
		String respond(Request request);
	}

	private final HttpServer mServer;
	/**
	 * Synchronized because the server's thread adds to it while the test thread reads it.
	 */
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

	public FeedTestServer(final Responder responder) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", (HttpExchange exchange) -> {
			// The body is decoded as UTF-8 and read as form pairs, whatever content type the
			// request declares.
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					parse(exchange.getRequestURI().getRawQuery()), parse(body));
			mRequests.add(request);
			String reply = responder.respond(request);
			byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// Length -1 means no body, which covers a null reply and an empty string alike; the
			// XML content type is sent even with a 404.
			exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		mServer.start();
	}

	/** Scheme, host and port, ending in "/", as the feed base-URL setting takes it. */
	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/**
	 * Returns the live list, not a copy, so it keeps growing while requests arrive.
	 */
	public List<Request> requests() {
		return mRequests;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * A pair without = maps its key to an empty string, and a repeated key keeps its last value:
	 * "a=1&b&a=2" gives a=2 and b set to "". Plus signs decode to spaces.
	 */
	private static Map<String, String> parse(String text) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return values;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	/** Wraps elements in the feed's root element. */
	public static String feed(String... parts) {
		// Parts are appended without escaping; feed() with no parts yields an empty root element.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><novant>");
		for (String part : parts) {
			xml.append(part);
		}
		return xml.append("</novant>").toString();
	}

	/** A record element whose children are the given tag, text pairs. */
	public static String record(String... tagsAndTexts) {
		StringBuilder xml = new StringBuilder("<record>");
		// Reads the arguments two at a time and drops a trailing odd one, so record("name", "X",
		// "extra") gives <record><name>X</name></record>.
		for (int i = 0; i + 1 < tagsAndTexts.length; i += 2) {
			xml.append('<').append(tagsAndTexts[i]).append('>').append(tagsAndTexts[i + 1])
					.append("</").append(tagsAndTexts[i]).append('>');
		}
		return xml.append("</record>").toString();
	}
}
