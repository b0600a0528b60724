/*
 * Tests NativeAd loads against a local OnlineApiServer whose inventory each test chooses through
 * TestHost. The tests cover the request sent (token, app id, OS version, advertising id and three
 * ad units by size) and which ad is picked and converted. They also check the single
 * NativeErrorCode reported for a missing token, an unusable answer, an HTTP error or a silent
 * server. The helpers log each outcome into results and wait until every AsyncTask has ended, so a
 * second callback would show as a second entry.
 */
package com.garleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.garleno.onlineapi.OnlineApiServer;
import com.garleno.sdk.NativeAd.NativeErrorCode;
import com.mopub.common.ClientMetadata;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

	/** What reached the listener: the NativeAd on a load, the code on a failure. */
	private final List<Object> results = new CopyOnWriteArrayList<Object>();
	private OnlineApiServer server;

	/**
	 * JUnit makes a new instance for each test, so server is still null in a test that starts
	 * none, such as reportsNetworkFailuresOnce.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Returns without waiting; only a NO_TOKEN failure is already in results when this returns.
	 */
	private NativeAd load(String token, String adUnitPrefix) {
		NativeAd nativeAd = new NativeAd(RuntimeEnvironment.getApplication());
		nativeAd.setListener(new NativeAd.NativeAdListener() {
			@Override
			public void onLoaded(NativeAd loaded) {
				results.add(loaded);
			}

			@Override
			public void onLoadFailed(Exception e, NativeErrorCode nativeErrorCode) {
				results.add(nativeErrorCode);
			}
		});
		nativeAd.load(token, adUnitPrefix);
		return nativeAd;
	}

	private List<Object> loadAndWait(String token, String adUnitPrefix) throws Exception {
		results.clear();
		load(token, adUnitPrefix);
		// Waiting for the executor to go idle, and not only for a first result, lets a duplicate
		// callback from the same load land before the copy is taken.
		TestHost.waitUntilTasksEnd(() -> !results.isEmpty());
		return new ArrayList<Object>(results);
	}

	private static List<String> adUnitIds(JSONObject request) throws Exception {
		List<String> ids = new ArrayList<String>();
		JSONArray adUnits = request.getJSONArray("ad_units");
		for (int i = 0; i < adUnits.length(); i++) {
			ids.add(adUnits.getJSONObject(i).getString("ad_unit_id"));
		}
		return ids;
	}

	@Test
	public void loadsTheAdThatTheApiChose() throws Exception {
		server = TestHost.startApi(TestHost.ad("Puzzle", "1200x627"));

		NativeAd nativeAd = (NativeAd) loadAndWait("token-1", "unit").get(0);

		NativeAd.NativeAdInfo info = nativeAd.getNativeAdInfo();
		assertEquals("Puzzle", info.getTitle());
		assertEquals("About Puzzle", info.getText());
		assertEquals(4.5, info.getStarRating(), 0);
		assertEquals("https://cdn.example/Puzzle/icon.png", info.getIconImageUrl());
		assertEquals("https://cdn.example/Puzzle/1200x627.png", info.getMainImageUrl());
		assertEquals("https://track.example/Puzzle/click", info.getClickUrl());
		assertEquals(List.of("https://track.example/Puzzle/imp"), info.getImpressionUrls());

		JSONObject request = server.getRequests().get(0);
		assertEquals("token-1", request.getString("access_token"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.getJSONObject("publisher_info").getString("app_id"));
		JSONObject userInfo = request.getJSONObject("user_info");
		assertEquals(Build.VERSION.RELEASE, userInfo.getString("os_version"));
		// The device id has the form kind:id; a split limited to two parts keeps any later colons
		// in the id that the request sends as gaid.
		String[] deviceId = ClientMetadata.getInstance().getDeviceId().split(":", 2);
		assertEquals(deviceId[1], userInfo.getJSONObject("user_id").getString("gaid"));
		// Units are always prefix_size for 1200x627, 1200x628 and 1024x768 in that order, whatever
		// the inventory holds.
		assertEquals(List.of("unit_1200x627", "unit_1200x628", "unit_1024x768"), adUnitIds(request));
	}

	@Test
	public void convertsTheAnswerByPreferredDimension() throws Exception {
		JSONObject unrated = TestHost.ad("Unrated", "1200x627");
		// Without app_rating this ad cannot be converted; it is served only in the third load,
		// which expects OTHER.
		unrated.getJSONObject("app_info").remove("app_rating");
		server = TestHost.startApi(TestHost.ad("Old", "1024x768"), TestHost.ad("First", "1200x628"),
				TestHost.ad("Second", "1200x628"), TestHost.ad("Banner", "320x50"));

		// A null prefix gives the units the prefix native. With no 1200x627 ad, the pick is
		// Second, one of the two 1200x628 ads, rather than the 1024x768 one.
		NativeAd nativeAd = (NativeAd) loadAndWait("token-1", null).get(0);
		assertEquals("Second", nativeAd.getNativeAdInfo().getTitle());
		assertEquals(List.of("native_1200x627", "native_1200x628", "native_1024x768"),
				adUnitIds(server.getRequests().get(0)));
		server.stop();

		server = TestHost.startApi(TestHost.ad("Banner", "320x50"));
		// A lone 320x50 ad matches none of the three requested sizes, which gives NO_FILL.
		assertEquals(List.of(NativeErrorCode.NO_FILL), loadAndWait("token-1", "unit"));
		server.stop();

		server = TestHost.startApi(unrated);
		assertEquals(List.of(NativeErrorCode.OTHER), loadAndWait("token-1", "unit"));
	}

	@Test
	public void reportsNetworkFailuresOnce() throws Exception {
		// Binds to the port the SDK is pointed at; a length of -1 sends the 500 with no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TestHost.apiPort()), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			assertEquals(List.of(NativeErrorCode.NETWORK_FAILED), loadAndWait("token-1", "unit"));
		} finally {
			failing.stop(0);
		}

		// Accepts the connection and never answers.
		try (ServerSocket silent = new ServerSocket(TestHost.apiPort(), 1, InetAddress.getLoopbackAddress())) {
			// With a backlog of 1 the connection is queued without accept ever being called, so
			// the SDK waits until it times out.
			assertEquals(List.of(NativeErrorCode.NETWORK_TIMEOUT), loadAndWait("token-1", "unit"));
		}
	}

	@Test
	public void reportsNoTokenAtOnceAndNothingAfterDestroy() throws Exception {
		server = TestHost.startApi(TestHost.ad("Puzzle", "1200x627"));

		// No wait is needed: the missing token is reported before load returns.
		load(null, "unit");
		assertEquals(List.of(NativeErrorCode.NO_TOKEN), results);
		results.clear();

		// destroy is called right after load. The request still reaches the server, and once it
		// has and the task has ended, results must still be empty.
		load("token-1", "unit").destroy();
		TestHost.waitUntilServed(server, 1);
		assertTrue(results.isEmpty());
	}
}
