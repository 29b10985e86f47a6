/*
 * Exercises SignalCache against a local HttpServer. The server returns a one-file zip for
 * /card.zip, a zip whose only entry is named ../escaped.html for /evil.zip, and 404 for any other
 * path, counting every request. Downloads complete asynchronously: Result captures whichever
 * callback fires, and await polls it while idling the main looper so that posted callbacks run.
 * The tests cover a single fetch that is unpacked and later served from disk, failures that leave
 * nothing cached, a refused archive, and a remote card notification whose content is shown from
 * the cache.
 */
package com.aldavio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The offline content cache: files fetched once, zipped cards unpacked and shown from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalCacheTest {

	private static final String CARD_HTML = "<html><body>Cached card</body></html>";

	private HttpServer mServer;
	private String mBase;
	/**
	 * Counts every request, 404s included. The first test relies on it staying at 1 after a second
	 * lookup of the same URL.
	 */
	private final AtomicInteger mRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		SignalTestSupport.reset();
		Signal.get().initialize(SignalTestSupport.app(), new RecordingClient(), "app-guid");

		final byte[] zip = zip("index.html", CARD_HTML);
		final byte[] evil = zip("../escaped.html", CARD_HTML);
		// Port 0 lets the operating system choose a free port, and mBase is built from the port
		// actually bound once the server has started.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				mRequests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				// Only two paths have a body. For any other path the length argument is -1, which
				// HttpServer treats as a response with no body, so the 404 carries nothing.
				byte[] body = path.equals("/card.zip") ? zip : path.equals("/evil.zip") ? evil : null;
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stops with no delay so each test's server releases its port before the next test creates
		// another.
		mServer.stop(0);
	}

	/**
	 * Builds a single-entry archive in memory. The entry name is used exactly as given, which is
	 * how setUp produces an entry that names a parent directory.
	 */
	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Records the cached File on success or the error text on failure. done() becomes true as soon
	 * as either field is set.
	 */
	private static class Result implements SignalCache.CacheCallback {
		File file;
		String failed;

		@Override
		public void onFileAvailable(String url, File file) {
			this.file = file;
		}

		@Override
		public void onFileFailed(String url, String error, Exception e) {
			failed = error;
		}

		boolean done() {
			return file != null || failed != null;
		}
	}

	/**
	 * Waits at most 500 × 10 ms, about 5 s, idling the main looper on each turn. On timeout it
	 * returns quietly and leaves the following assertions to report the failure.
	 */
	private static void await(Result result) throws InterruptedException {
		for (int i = 0; i < 500 && !result.done(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aZippedCardIsFetchedOnceAndUnpacked() throws Exception {
		String url = mBase + "/card.zip";
		Result result = new Result();

		// getCacheFile returns the target File at once, before the download finishes, and the
		// callback later reports that same File.
		File file = SignalCache.get().getCacheFile(url, result);
		await(result);

		assertEquals(file, result.file);
		assertTrue(SignalCache.get().cacheFileExists(url));
		// The zip is unpacked into the directory given by getCacheArchivePath for the file's
		// absolute path, so index.html must exist there.
		assertTrue(new File(SignalCache.get().getCacheArchivePath(file.getAbsolutePath()), "index.html").exists());
		// A second lookup without a callback returns the cached File. mRequests staying at 1 shows
		// that no new download was made.
		assertEquals(file, SignalCache.get().getCacheFile(url, null));
		assertEquals(1, mRequests.get());
	}

	@Test
	public void aMissingFileIsReportedAndNotCached() throws Exception {
		String url = mBase + "/gone.png";
		Result result = new Result();

		SignalCache.get().getCacheFile(url, result);
		await(result);

		assertNotNull(result.failed);
		assertFalse(SignalCache.get().cacheFileExists(url));
	}

	@Test
	public void anArchiveReachingOutsideItsDirectoryIsRefused() throws Exception {
		String url = mBase + "/evil.zip";
		Result result = new Result();

		File file = SignalCache.get().getCacheFile(url, result);
		await(result);

		assertNotNull(result.failed);
		assertFalse(SignalCache.get().cacheFileExists(url));
		// Besides the reported failure, the test checks that no escaped.html appeared in the
		// directory holding the cache file.
		assertFalse(new File(file.getParentFile(), "escaped.html").exists());
	}

	@Test
	public void aRemoteCardNotificationFetchesTheCardThenShowsItFromTheCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Initializes the UI on a live activity so a card dialog has somewhere to appear.
		SignalUI.get().initialize(activity, null, com.pririza.android.R.class);
		// These extras make the intent look like a remote notification: source Signal360, remote
		// "true", content 5 of card type, and fields JSON pointing URL at the served zip with
		// TITLE Hello.
		Intent remote = new Intent();
		remote.putExtra("notificationSource", "Signal360");
		remote.putExtra("remote", "true");
		remote.putExtra("contentId", "5");
		remote.putExtra("contentType", SignalActivationRule.TYPE_CARD_CONTENT);
		remote.putExtra("fields", new JSONObject().put("URL", mBase + "/card.zip").put("TITLE", "Hello").toString());
		activity.setIntent(remote);

		// Resuming the activity makes the SDK act on its intent. The card appears only after the
		// zip is fetched, so the loop polls for up to about 5 s until the latest dialog is a
		// proximity card.
		Signal.get().onActivityResume(activity);
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof SignalProximityCardDialog); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof SignalProximityCardDialog);
		WebView web = SignalTestSupport.find(card.getWindow().getDecorView(), WebView.class);
		// The WebView is given the unpacked index.html as data rather than a URL, and the base URL
		// includes TITLE=Hello from the fields.
		assertEquals(CARD_HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.contains("TITLE=Hello"));
		// Showing the cached card logs exactly one ACTIVATION event.
		assertEquals(1, SignalTestSupport.events("ACTIVATION").size());
	}
}
