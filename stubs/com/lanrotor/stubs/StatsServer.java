/*
 * Stand-in for the game's servers, which can't be had here: an HTTP server on loopback.
 * - The stats server (the fixed hosts in WwsChannel): it records each /phonegame/tj/ report and
 *   answers it with a status, 200 unless a test sets another. The reports' hosts reach it through
 *   the JVM's http.proxyHost / http.proxyPort settings (proxyHere), with no change to the SDK's code.
 * - The host of the notice page's APK: serve(name, bytes) gives a download link under /files/,
 *   answered with the file's bytes, or from a Range header's "bytes=N-" on with 206 and the rest.
 */
package com.lanrotor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {

	private final HttpServer server;
	private final List<URI> reports = new CopyOnWriteArrayList<URI>();
	private volatile int status = 200;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/phonegame/tj/", exchange -> {
			reports.add(exchange.getRequestURI());
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.createContext("/files/", exchange -> {
			byte[] file = files.get(exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				exchange.getResponseHeaders().add("Content-Range",
						"bytes " + from + "-" + (file.length - 1) + "/" + file.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(file, from, file.length - from);
			}
		});
		server.start();
	}

	/** Hosts bytes under name; returns the download link. */
	public String serve(String name, byte[] bytes) {
		files.put("/files/" + name, bytes);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	/** Sends the JVM's plain HTTP requests, whatever host they name, to this server. */
	public StatsServer proxyHere() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	/** The status the next reports are answered with. */
	public void setStatus(int status) {
		this.status = status;
	}

	/** The reports received so far, each as its whole request address. */
	public List<URI> getReports() {
		return reports;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
