package com.garleno.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.garleno.onlineapi.OnlineApiServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the tests share: one address of the online API for the whole run (NativeAd reads it once),
 * ads for the stand-in's inventory, and waiting for AsyncTask results on the main looper.
 */
public final class TestHost {

	/**
	 * Synchronized so that concurrent first calls settle on one address. The first call takes a
	 * free port from a socket bound to port 0, closes it, and every later server binds that port.
	 */
	public static synchronized int apiPort() throws IOException {
		if (System.getProperty("garleno.onlineApiUrl") == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("garleno.onlineApiUrl", "http://127.0.0.1:" + socket.getLocalPort() + "/online");
			}
		}
		// The port comes from whatever URL is set, including one set by a caller such as Example.
		return URI.create(System.getProperty("garleno.onlineApiUrl")).getPort();
	}

	public static OnlineApiServer startApi(JSONObject... ads) throws IOException {
		return new OnlineApiServer(apiPort(), new JSONArray(Arrays.asList(ads)));
	}

	public static JSONObject ad(String name, String imageDimensions) throws JSONException {
		JSONObject ad = new JSONObject();
		ad.put("app_info", new JSONObject().put("app_name", name).put("app_rating", 4.5)
				.put("app_icon", "https://cdn.example/" + name + "/icon.png")
				.put("app_description", "About " + name));
		ad.put("tracking_urls", new JSONObject().put("impression_url", "https://track.example/" + name + "/imp")
				.put("click_url", "https://track.example/" + name + "/click"));
		ad.put("creatives", new JSONObject().put("image_dimensions", imageDimensions)
				.put("image_url", "https://cdn.example/" + name + "/" + imageDimensions + ".png"));
		return ad;
	}

	/** Runs the main looper until the condition holds, then once more. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// After 10 seconds the assert fails the test instead of waiting forever.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs whatever the last step posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds and every AsyncTask has ended, so that what each posted has run. */
	public static void waitUntilTasksEnd(BooleanSupplier condition) throws InterruptedException {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// An AsyncTask may still be posting after the condition turns true, so the wait also
		// requires no active task.
		waitFor(() -> condition.getAsBoolean() && executor.getActiveCount() == 0);
	}

	/** Waits until the server has had that many requests and every AsyncTask that sent one has ended. */
	public static void waitUntilServed(OnlineApiServer server, int requests) throws InterruptedException {
		waitUntilTasksEnd(() -> server.getRequests().size() == requests);
	}

	private TestHost() {
	}
}
