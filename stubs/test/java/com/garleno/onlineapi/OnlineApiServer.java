// Stand-in for the ad network's online API, which can't be reached here: an HTTP server on
// loopback that answers NativeAd's POST with the ads of its inventory that fit each requested
// ad unit. Not the network's code.
package com.garleno.onlineapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineApiServer {
	private final HttpServer server;
	private final JSONArray inventory;
	private final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();

	/**
	 * Serves on the loopback port given (0 for a free one). Each ad of the inventory has the
	 * shape NativeAd reads: app_info, tracking_urls and creatives with its image_dimensions.
	 */
	public OnlineApiServer(int port, JSONArray inventory) throws IOException {
		this.inventory = inventory;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/online", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/online";
	}

	/** The requests received so far, as parsed. */
	public List<JSONObject> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status;
		String body;
		try {
			JSONObject request = new JSONObject(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(request);
			body = respond(request).toString(2);
			status = 200;
		} catch (JSONException e) {
			body = e.getMessage();
			status = 400;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject respond(JSONObject request) throws JSONException {
		JSONArray requestedUnits = request.getJSONArray("ad_units");
		JSONArray units = new JSONArray();
		for (int i = 0; i < requestedUnits.length(); i++) {
			JSONObject requestedUnit = requestedUnits.getJSONObject(i);
			String dimensions = requestedUnit.getJSONObject("ad_properties").getString("image_dimensions");
			JSONArray ads = new JSONArray();
			for (int j = 0; j < inventory.length(); j++) {
				JSONObject ad = inventory.getJSONObject(j);
				if (dimensions.equals(ad.getJSONObject("creatives").getString("image_dimensions"))) {
					ads.put(ad);
				}
			}
			JSONObject unit = new JSONObject();
			unit.put("ad_unit_id", requestedUnit.getString("ad_unit_id"));
			unit.put("ads", ads);
			units.put(unit);
		}
		return new JSONObject().put("ad_units", units);
	}
}
