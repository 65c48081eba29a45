/*
 * Tests the notice screen's page bridge and its APK download. Each test serves the APK bytes from
 * a local StatsServer and runs the download task inline, with its completion held for the main
 * looper. It also marks external storage mounted and opens the notice for a fixed address.
 * download() sets the download info through the bridge and then fires the WebView's download
 * listener, in that order. The tests cover a full download that ends in the installer, resuming
 * from a partial .dpws file, a dropped connection, a host that sends no length, link routing,
 * retry, a missing SD card, an existing file and closing.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrotor.stubs.StatsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WwsNoticeActivityTest {

	/**
	 * These are the exact bytes compared against the saved file; their length is also passed as
	 * the download's content length.
	 */
	private static final byte[] APK = "PK\3\4 the game's new version".getBytes();

	private StatsServer host;
	private String link;
	private WwsNoticeActivity activity;

	@Before
	public void setUp() throws Exception {
		host = new StatsServer();
		link = host.serve("game.apk", APK);
		// The download runs where it starts; its end waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwsNoticeActivity.class)
				.putExtra("url", "http://notice.example/n.html").putExtra("icon", android.R.drawable.stat_sys_download);
		activity = Robolectric.buildActivity(WwsNoticeActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		// A download's end, which frees its file name for the next test.
		shadowOf(Looper.getMainLooper()).idle();
		host.stop();
	}

	/** Calls the page's bridge "wws_notice", as the notice page's script does. */
	private void page(String method, Class<?>[] types, Object... arguments) throws Exception {
		Object bridge = shadowOf(TestSupport.webView(activity)).getJavascriptInterface("wws_notice");
		// setAccessible lets the call go through even when the bridge's own class is not public.
		Method call = bridge.getClass().getMethod(method, types);
		call.setAccessible(true);
		call.invoke(bridge, arguments);
	}

	private void download() throws Exception {
		download(link);
	}

	private void download(String from) throws Exception {
		// Sets the download info first, as the page's script would, before the listener starts the
		// download with the APK's full length.
		page("setToastInfo", new Class<?>[] { String.class, String.class, int.class, int.class }, "新版本", "game", 1, 0);
		shadowOf(TestSupport.webView(activity)).getDownloadListener().onDownloadStart(from, "", "", "", APK.length);
	}

	/** A host whose connection drops after half of the APK, though it announced the whole length. */
	private String droppingHost() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket server = socket; Socket client = server.accept()) {
				InputStream request = client.getInputStream();
				// Reads the request byte by byte, keeping the last four bytes in last, until they
				// are CR LF CR LF (the end of the HTTP headers) or the stream ends.
				for (int last = 0, c; last != 0x0d0a0d0a && (c = request.read()) != -1;) {
					last = last << 8 | c;
				}
				// Announces the full length with a 206 status, then sends only half of the body
				// and closes, so the client gets a short body.
				client.getOutputStream().write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + APK.length + "\r\n\r\n").getBytes());
				client.getOutputStream().write(APK, 0, APK.length / 2);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/files/game.apk";
	}

	private File sd(String name) {
		return new File(Environment.getExternalStorageDirectory(), "wws/" + name);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void theNoticeDownloadsTheApkAndOpensTheInstaller() throws Exception {
		assertEquals("http://notice.example/n.html", shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
		download();
		assertEquals(1, notifications().size());
		Notification running = notifications().getAllNotifications().get(0);
		// The check runs before idling, while the download's notification is still posted as
		// ongoing.
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Idling runs the completion: it shows the toast, removes the notification and starts the
		// installer for the file under wws/ on external storage.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("开始下载 game", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());
		assertArrayEquals(APK, Files.readAllBytes(sd("game.apk").toPath()));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(sd("game.apk")), installer.getData());
	}

	@Test
	public void aBrokenDownloadResumesFromItsLength() throws Exception {
		sd("").mkdirs();
		// A five-byte .dpws file, together with the full length stored under
		// sdk_download_game.apk, is the state of a broken download; the result must still equal
		// the whole APK.
		try (FileOutputStream partial = new FileOutputStream(sd("game.apk.dpws"))) {
			partial.write(APK, 0, 5);
		}
		activity.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE).edit().putInt("sdk_download_game.apk", APK.length).commit();
		download();
		assertArrayEquals(APK, Files.readAllBytes(sd("game.apk").toPath()));
	}

	@Test
	public void aDroppedDownloadIsKeptAndResumedAndAnUnsizedOneIsWhole() throws Exception {
		// The dropped transfer leaves half of the bytes in game.apk.dpws, no game.apk and no
		// installer.
		download(droppingHost());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sd("game.apk").exists());
		assertEquals(APK.length / 2, sd("game.apk.dpws").length());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The next download, from the full host, continues from that half and ends with the
		// installer.
		download();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(APK, Files.readAllBytes(sd("game.apk").toPath()));
		assertEquals(Uri.fromFile(sd("game.apk")), shadowOf(activity).getNextStartedActivity().getData());

		sd("game.apk").delete();
		// Clearing the preferences drops the stored length, and setSized(false) makes the host
		// send no length; the file must still arrive whole.
		activity.getSharedPreferences("WwsChannel", Context.MODE_PRIVATE).edit().clear().commit();
		host.setSized(false);
		download();
		assertArrayEquals(APK, Files.readAllBytes(sd("game.apk").toPath()));
	}

	@Test
	public void onlyTheNoticeHostStaysInTheViewWithTheBridge() {
		WebView webView = TestSupport.webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Links on the notice host load in place. Other hosts go to the system and leave the
		// WebView's address unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://notice.example/more.html"));
		assertEquals("http://notice.example/more.html", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/x"));
		assertEquals("http://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("http://notice.example/more.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void retryTappedTwiceReloadsTheFailedPage() {
		WebView webView = TestSupport.webView(activity);
		TestSupport.failAndRetryTwice(activity, "http://notice.example/failed");
		assertEquals(webView, TestSupport.webView(activity));
		assertEquals("http://notice.example/failed", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void noSdCardOrAFileThereFetchesNothing() throws Exception {
		// With storage removed, the download only shows a toast and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		download();
		assertEquals("需要SD卡", ShadowToast.getTextOfLatestToast());
		assertFalse(sd("game.apk").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd("").mkdirs();
		// An existing game.apk is left as it is: the screen shows a toast with the name, posts no
		// notification and starts no installer.
		Files.write(sd("game.apk").toPath(), new byte[] { 1 });
		download();
		assertEquals("game,已经下载", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(sd("game.apk").toPath()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void closeNoticeFinishes() throws Exception {
		// closeNotice takes no arguments and finishes the screen.
		page("closeNotice", new Class<?>[0]);
		assertTrue(activity.isFinishing());
	}
}
