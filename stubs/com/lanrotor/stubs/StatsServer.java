/*
 * Stand-in for the game's stats server (the fixed hosts in WwsChannel), which can't be had here:
 * an HTTP server on loopback that records each /phonegame/tj/ report and answers it with a status,
 * 200 unless a test sets another. The reports' hosts reach it through the JVM's http.proxyHost /
 * http.proxyPort settings (proxyHere), with no change to the SDK's code.
 */
package com.lanrotor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {

	private final HttpServer server;
	private final List<URI> reports = new CopyOnWriteArrayList<URI>();
	private volatile int status = 200;

	public StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/phonegame/tj/", exchange -> {
			reports.add(exchange.getRequestURI());
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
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
