/*
 * Stand-in for the game's servers, which can't be had here: HTTP and HTTPS servers on loopback.
 * - The stats server (the fixed hosts in WwsChannel): it records each /phonegame/tj/ report and
 *   answers it with a status, 200 unless a test sets another. The reports' hosts reach it through
 *   the JVM's proxy settings (proxyHere), with no change to the SDK's code: plain HTTP through
 *   http.proxyHost, HTTPS through https.proxyHost to a CONNECT tunnel that ends at an HTTPS server
 *   here, whose certificate for stats-api.example keytool makes and the JVM's HTTPS then trusts.
 * - The host of the notice page's APK: serve(name, bytes) gives a download link under /files/,
 *   answered with the file's bytes, or from a Range header's "bytes=N-" on with 206 and the rest;
 *   with a Content-Length, or chunked without one after setSized(false).
 */
package com.lanrotor.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StatsServer {

	private static SSLContext tls;
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;
	private volatile boolean sized = true;
	private final List<URI> reports = new CopyOnWriteArrayList<URI>();
	private volatile int status = 200;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public StatsServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		HttpHandler stats = exchange -> {
			URI uri = exchange.getRequestURI();
			// Through the proxy the address is whole; through the tunnel the host is in Host.
			reports.add(uri.isAbsolute() ? uri
					: URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + uri));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		};
		server.createContext("/phonegame/tj/", stats);
		secure.createContext("/phonegame/tj/", stats);
		server.createContext("/files/", exchange -> {
			byte[] file = files.get(exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				exchange.getResponseHeaders().add("Content-Range",
						"bytes " + from + "-" + (file.length - 1) + "/" + file.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, sized ? file.length - from : 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(file, from, file.length - from);
			}
		});
		server.start();
		secure.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::tunnel);
		accept.setDaemon(true);
		accept.start();
	}

	/** A key and certificate for stats-api.example, made once by the JDK's keytool. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File store = File.createTempFile("stats", ".p12");
			store.delete();
			store.deleteOnExit();
			char[] password = "stats-pass".toCharArray();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass",
					new String(password), "-alias", "stats", "-keyalg", "EC", "-dname", "CN=stats-api.example",
					"-ext", "SAN=dns:stats-api.example", "-validity", "2").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory mine = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			mine.init(keys, password);
			TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trusted.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(mine.getKeyManagers(), trusted.getTrustManagers(), null);
			tls = context;
		}
		return tls;
	}

	/** Answers each CONNECT with 200, then passes the bytes both ways to the HTTPS server. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream head = client.getInputStream();
				for (int last = 0, c; last != 0x0d0a0d0a && (c = head.read()) != -1;) {
					last = last << 8 | c;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
				pipe(client, target);
				pipe(target, client);
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		Thread pipe = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// The other side has closed.
			}
		});
		pipe.setDaemon(true);
		pipe.start();
	}

	/** Hosts bytes under name; returns the download link. */
	public String serve(String name, byte[] bytes) {
		files.put("/files/" + name, bytes);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	/** Sends the JVM's HTTP and HTTPS requests, whatever host they name, to this server. */
	public StatsServer proxyHere() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return this;
	}

	/** Whether file answers carry a Content-Length; without one they are sent chunked. */
	public void setSized(boolean sized) {
		this.sized = sized;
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
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop(0);
		secure.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
