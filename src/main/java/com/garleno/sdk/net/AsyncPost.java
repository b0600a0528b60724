/*
 * Sends one HTTP POST with a string body on a background thread and returns the response body as a
 * String. Subclasses override onError, which is called from doInBackground on the worker thread,
 * and onPostExecute, which receives null after any failure.
 */
package com.garleno.sdk.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AsyncPost extends AsyncTask<Void, Void, String> {

	private static final String TAG = AsyncPost.class.getSimpleName();
	protected String urlStr;
	protected String body;
	protected Map<String, String> headerParams;
	/**
	 * Zero, as left by the two-argument constructor, keeps the connection's default timeouts.
	 */
	protected int timeoutMs;

	public AsyncPost(String urlStr, String body) {
		this.urlStr = urlStr;
		this.body = body;
	}

	public AsyncPost(String urlStr, String body, Map<String, String> headerParams, int timeoutMs) {
		this.urlStr = urlStr;
		this.body = body;
		this.headerParams = headerParams;
		this.timeoutMs = timeoutMs;
	}

	protected void onError(Exception e) {
		Log.e(TAG, "Failed in Async POST", e);
	}

	@Override
	protected String doInBackground(Void... args) {
		try {

			HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
			if (timeoutMs > 0) {
				connection.setConnectTimeout(timeoutMs);
				connection.setReadTimeout(timeoutMs);
			}

			if (headerParams != null) {
				for (Map.Entry<String, String> entry : headerParams.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			connection.setRequestMethod("POST");

			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();

			// Forces the request to complete; for an error status, getInputStream then throws and
			// the failure goes through onError.
			connection.getResponseCode();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder response = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the response are lost.
				response.append(line);
			}
			reader.close();

			return response.toString();
		} catch (Exception e) {
			// Failures are never thrown to the caller; onError is the only signal and the task
			// result becomes null.
			onError(e);
		}

		return null;
	}

}
