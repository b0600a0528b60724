/*
 * Checks AsyncPost against a local OnlineApiServer. A valid ad request returns the answer body on
 * one line, while a body the server rejects goes to onError with an IOException and then to
 * onPostExecute with null.
 */
package com.garleno.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garleno.onlineapi.OnlineApiServer;
import com.garleno.sdk.TestHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncPostTest {

	/** onError's exception, if any, then onPostExecute's result. */
	private final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());

	/**
	 * Clears the log, runs one post, and idles the main looper until onPostExecute has run.
	 */
	private void post(String url, String body) throws Exception {
		calls.clear();
		new AsyncPost(url, body) {
			@Override
			protected void onError(Exception e) {
				// Calling super keeps the base class's own error handling in place.
				super.onError(e);
				calls.add(e);
			}

			@Override
			protected void onPostExecute(String result) {
				calls.add(result);
				// A separate marker is needed, since the result itself can be null and could not
				// show that onPostExecute ran.
				calls.add("done");
			}
		}.execute();
		TestHost.waitFor(() -> calls.contains("done"));
	}

	@Test
	public void returnsTheResponseBodyOrNullOnAnHttpError() throws Exception {
		OnlineApiServer server = new OnlineApiServer(0, new JSONArray().put(TestHost.ad("Puzzle", "1200x627")));
		try {
			JSONObject unit = new JSONObject().put("ad_unit_id", "unit_1200x627")
					.put("ad_properties", new JSONObject().put("image_dimensions", "1200x627"));
			post(server.getUrl(), new JSONObject().put("ad_units", new JSONArray().put(unit)).toString());

			// The stand-in answers on several lines: they come back joined.
			assertEquals(2, calls.size());
			String response = (String) calls.get(0);
			assertFalse(response.contains("\n"));
			JSONObject answeredUnit = new JSONObject(response).getJSONArray("ad_units").getJSONObject(0);
			assertEquals("Puzzle", answeredUnit.getJSONArray("ads").getJSONObject(0).getJSONObject("app_info").getString("app_name"));

			// The stand-in answers 400 to a body that is not JSON.
			post(server.getUrl(), "not json");
			assertEquals(3, calls.size());
			// onError runs before onPostExecute, so the exception comes first, then the null
			// result, then the marker.
			assertTrue(calls.get(0) instanceof IOException);
			assertNull(calls.get(1));
		} finally {
			server.stop();
		}
	}
}
