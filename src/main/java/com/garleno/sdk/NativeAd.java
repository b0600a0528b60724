/*
 * Builds a JSON ad request from device, locale and app data, posts it to an online ad API in the
 * background, and turns the reply into a NativeAdInfo reported through a NativeAdListener. Callers
 * construct with a Context, optionally call setListener, then call load with an access token. load
 * builds the body via getRequestBodyJson, hands it to an AsyncPost subclass, and the shared
 * converter picks one ad from the response by preferred image size. The listener field is shared
 * between the main thread and the background request, and destroy clears it so late results are
 * dropped.
 */
package com.garleno.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mopub.common.ClientMetadata;
import com.garleno.sdk.net.AsyncPost;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd {

	private static final String TAG = "GarleNo-SDK-Native";
	/**
	 * The endpoint can be replaced at startup through the garleno.onlineApiUrl system property;
	 * otherwise the built-in default is used.
	 */
	private static final String ONLINE_API_URL = System.getProperty("garleno.onlineApiUrl", "https://onlineapi.adnetwork.example/online");
	/**
	 * Milliseconds, passed to AsyncPost and applied there as both the connect and the read
	 * timeout.
	 */
	private static final int TIMEOUT = 2000;
	private static final String userAgent = System.getProperty("http.agent");
	/**
	 * Holds no state, so one static instance serves every NativeAd.
	 */
	private static final OnlineApiToNativeAdInfoConverter onlineApiToNativeAdInfoConverter = new OnlineApiToNativeAdInfoConverter();

	public static interface NativeAdListener {
		void onLoaded(NativeAd nativeAd);

		void onLoadFailed(Exception e, NativeErrorCode nativeErrorCode);
	}

	/**
	 * NETWORK_TIMEOUT comes from an InterruptedIOException, NETWORK_FAILED from any other request
	 * error, NO_FILL from a response with no ad in a preferred size, NO_TOKEN from a null token,
	 * and OTHER from JSON building or parsing errors.
	 */
	public static enum NativeErrorCode{
		OTHER, NETWORK_TIMEOUT, NETWORK_FAILED, NO_FILL, NO_TOKEN;
	}

	public static class DefaultNativeAdListener implements NativeAdListener {

		@Override
		public void onLoaded(NativeAd nativeAd) {
			//Do nothing...

		}

		@Override
		public void onLoadFailed(Exception e, NativeErrorCode nativeErrorCode) {
			Log.e(TAG, "Failed loading GarleNo native ad with error code: " + nativeErrorCode, e);
		}

	}

	private Context context;
	/**
	 * Until setListener is called, failures are only logged and successful loads are ignored.
	 */
	private NativeAdListener nativeAdListener = new DefaultNativeAdListener();
	/**
	 * Written only when a response arrives, and set to null again when that response holds no
	 * usable ad.
	 */
	private NativeAdInfo nativeAdInfo;

	/**
	 * Later results from a request already in flight then see a null listener and are not
	 * reported.
	 */
	public void destroy() {
		nativeAdListener = null;
	}

	/**
	 * Fields are package-private and filled only by the converter; the class exposes getters and
	 * no setters.
	 */
	public static class NativeAdInfo {
		String title;
		String text;
		double starRating;
		List<String> impressionUrls;
		String clickUrl;
		String iconImageUrl;
		String mainImageUrl;

		public String getClickUrl() {
			return clickUrl;
		}

		public String getIconImageUrl() {
			return iconImageUrl;
		}

		public List<String> getImpressionUrls() {
			return impressionUrls;
		}

		public String getMainImageUrl() {
			return mainImageUrl;
		}

		public double getStarRating() {
			return starRating;
		}

		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}
	}

	public NativeAdInfo getNativeAdInfo()
	{
		return nativeAdInfo;
	}
	public NativeAd(Context context) {
		this.context = context;
	}

	/**
	 * The gaid value is the device id with any prefix up to its first colon removed, and the app
	 * package name serves as both app_id and publisher_token.
	 */
	public JSONObject getRequestBodyJson(String accessToken, String adUnitPrefix) throws JSONException {

		ClientMetadata clientMetadata = ClientMetadata.getInstance();

		String deviceId = clientMetadata.getDeviceId();

		if (deviceId != null) {
			deviceId = normalizeDeviceId(deviceId);
		}

		JSONObject json = new JSONObject();
		json.put("access_token", accessToken);
		json.put("request_origin", "client");

		String appPackage = getAppPackage();
		JSONObject publisherInfo = new JSONObject();
		publisherInfo.put("app_id", appPackage);
		publisherInfo.put("publisher_token", appPackage);
		json.put("publisher_info", publisherInfo);

		JSONObject userInfo = new JSONObject();
		userInfo.put("platform", "android");
		userInfo.put("os_version", clientMetadata.getDeviceOsVersion());
		userInfo.put("platform", "android");
		userInfo.put("language", Locale.getDefault().getLanguage());
		userInfo.put("timezone", TimeZone.getDefault().getID());
		json.put("user_info", userInfo);

		JSONObject userId = new JSONObject();
		userId.put("gaid", deviceId);
		// user_id sits inside user_info; put keeps a reference to userInfo, so adding it after
		// userInfo is attached still shows up in the body.
		userInfo.put("user_id", userId);

		// Asks for the same three image sizes that chooseBestBanner later accepts, in the same
		// order.
		JSONArray adUnits = new JSONArray();
		adUnits.put(getAdUnit(adUnitPrefix, "1200x627"));
		adUnits.put(getAdUnit(adUnitPrefix, "1200x628"));
		adUnits.put(getAdUnit(adUnitPrefix, "1024x768"));
		json.put("ad_units", adUnits);

		return json;
	}

	private JSONObject getAdUnit(String prefix, String imageDimensions) throws JSONException {
		JSONObject adUnit = new JSONObject();
		// A null prefix becomes "native", giving ids such as "native_1200x627".
		String adUnitPrefix = prefix == null ? "native" : prefix;
		adUnit.put("ad_unit_id", adUnitPrefix +"_"+ imageDimensions);
		adUnit.put("ad_unit_type", "image");
		adUnit.put("ad_unit_num", "1");

		JSONObject adProperties = new JSONObject();
		adProperties.put("image_dimensions", imageDimensions);
		adUnit.put("ad_properties", adProperties);
		return adUnit;
	}

	private String normalizeDeviceId(String deviceId) {
		// For "x:y" this returns "y"; with no colon, indexOf gives -1, so the whole string is
		// kept.
		return deviceId.substring(deviceId.indexOf(":") + 1);
	}

	private static class OnlineApiToNativeAdInfoConverter {

		/**
		 * Any missing key or wrong type throws JSONException, which load reports as OTHER; a null
		 * return means no ad in a preferred size, reported as NO_FILL.
		 */
		private NativeAdInfo convert(String responeStr) throws JSONException {
			JSONObject root = new JSONObject(responeStr);

			JSONObject selectedAd = chooseBestBanner(root.getJSONArray("ad_units"));

			NativeAdInfo nativeAdInfo = null;
			if (selectedAd != null) {
				JSONObject appInfo = (JSONObject) selectedAd.get("app_info");
				String appName = appInfo.getString("app_name");
				double appRating = appInfo.getDouble("app_rating");
				String imageIcon = appInfo.getString("app_icon");
				String description = appInfo.getString("app_description");

				JSONObject trackingUrls = selectedAd.getJSONObject("tracking_urls");
				String impressionUrl = trackingUrls.getString("impression_url");
				String clickUrl = trackingUrls.getString("click_url");

				JSONObject creatives = (JSONObject) selectedAd.get("creatives");
				String mainImageUrl = creatives.getString("image_url");

				nativeAdInfo = new NativeAdInfo();
				nativeAdInfo.title = appName;
				nativeAdInfo.starRating = appRating;
				nativeAdInfo.iconImageUrl = imageIcon;
				nativeAdInfo.mainImageUrl = mainImageUrl != null ? mainImageUrl : imageIcon;
				nativeAdInfo.text = description;

				nativeAdInfo.impressionUrls = new ArrayList<String>();
				nativeAdInfo.impressionUrls.add(impressionUrl);

				nativeAdInfo.clickUrl = clickUrl;

			}

			return nativeAdInfo;
		}

		/**
		 * All ads from all units are keyed by their creative's image_dimensions, so a later ad
		 * with the same size replaces an earlier one, and ads in other sizes are gathered but
		 * never picked.
		 */
		private JSONObject chooseBestBanner(JSONArray adUnits) throws JSONException {
			Map<String, JSONObject> bannersByDimension = new HashMap<String, JSONObject>(adUnits.length());
			for (int i = 0; i < adUnits.length(); i++) {
				JSONObject adUnit = (JSONObject) adUnits.get(i);
				JSONArray ads = adUnit.getJSONArray("ads");
				for (int j = 0; j < ads.length(); j++) {
					JSONObject ad = (JSONObject) ads.get(j);
					JSONObject creatives = (JSONObject) ad.get("creatives");
					String creativeDimensions = creatives.getString("image_dimensions");
					bannersByDimension.put(creativeDimensions, ad);
				}
			}
			// Take the first available dimension in order of preference
			JSONObject selectedAd = bannersByDimension.get("1200x627");
			if (selectedAd == null) {
				selectedAd = bannersByDimension.get("1200x628");
				if (selectedAd == null) {
					selectedAd = bannersByDimension.get("1024x768");
				}
			}
			return selectedAd;
		}

	}

	/**
	 * A null token fails at once with NO_TOKEN and sends nothing; otherwise the request runs in
	 * the background and the listener is called later from onError or onPostExecute.
	 */
	public void load(final String token, String adUnitPrefix) {
		if (token != null) {
			try {
				// The body is serialized with an indent of two spaces per level.
				String requestBody = getRequestBodyJson(token, adUnitPrefix).toString(2);
				Map<String, String> headerParams = new HashMap<String, String>();
				headerParams.put("Content-Type", "application/json");
				headerParams.put("User-Agent", userAgent);

				new AsyncPost(ONLINE_API_URL, requestBody, headerParams, TIMEOUT) {

					@Override
					protected void onError(Exception error) {
						super.onError(error);
						// destroy() clears the listener. Any callback that arrives afterwards is
						// dropped instead of reported. This runs on the background thread while
						// destroy() runs on the main thread, so the listener is read once.
						final NativeAdListener listener = nativeAdListener;
						if (listener == null) {
							return;
						}
						if (error instanceof InterruptedIOException) {
							listener.onLoadFailed(error, NativeErrorCode.NETWORK_TIMEOUT);
						} else {
							listener.onLoadFailed(error, NativeErrorCode.NETWORK_FAILED);
						}
					}

					@Override
					protected void onPostExecute(String result) {
						// On a failed request, doInBackground returns null after onError has
						// reported the failure, so nothing more is reported.
						if (nativeAdListener == null || result == null) {
							return;
						}
						try {
							// Runs on the main thread after doInBackground, so the result and the
							// listener call are seen there.
							nativeAdInfo = onlineApiToNativeAdInfoConverter.convert(result);
							if (nativeAdInfo != null) {
								nativeAdListener.onLoaded(NativeAd.this);
							} else {
								nativeAdListener.onLoadFailed(null, NativeErrorCode.NO_FILL);
							}
						} catch (Exception e) {
							nativeAdListener.onLoadFailed(e, NativeErrorCode.OTHER);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (JSONException e) {
				nativeAdListener.onLoadFailed(e, NativeErrorCode.OTHER);
			}
		} else {
			nativeAdListener.onLoadFailed(null, NativeErrorCode.NO_TOKEN);
		}
	}

	private String getAppPackage() {
		// Uses the application context, so the same package name comes back for any Context passed
		// in.
		return context.getApplicationContext().getPackageName();
	}

	public void setListener(NativeAdListener nativeAdListener) {
		this.nativeAdListener = nativeAdListener;

	}

}
