/*
 * Tests GarleNoNative the way MoPub's host uses it: the event is made by class name and given
 * server extras. The StaticNativeAd it returns must carry the ad's fields and report impressions
 * and clicks of a prepared view. It must also stop handling clicks after clear and report nothing
 * after destroy. Another test sends every GarleNo failure code from a background thread and checks
 * that each reaches the host, mapped to a MoPub code, only once the main looper runs.
 */
package com.mopub.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garleno.onlineapi.OnlineApiServer;
import com.garleno.sdk.TestHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarleNoNativeTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /** What reached the host: the ad on a load, the code on a failure. */
    private final List<Object> results = new CopyOnWriteArrayList<Object>();
    /**
     * Filled only by onNativeAdFailed, so its size is the number of failures delivered.
     */
    private final List<Boolean> onMainThread = new CopyOnWriteArrayList<Boolean>();
    private final CustomEventNative.CustomEventNativeListener listener = new CustomEventNative.CustomEventNativeListener() {
        @Override
        public void onNativeAdLoaded(StaticNativeAd nativeAd) {
            results.add(nativeAd);
        }

        @Override
        public void onNativeAdFailed(NativeErrorCode errorCode) {
            results.add(errorCode);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }
    };
    private OnlineApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Loads as the host does: by class name, with the ad unit's server extras. */
    private StaticNativeAd loadAd() throws Exception {
        // Uses the same port the SDK is pointed at; the @After method stops this server.
        server = TestHost.startApi(TestHost.ad("Puzzle", "1200x627"));
        Map<String, String> serverExtras = new HashMap<String, String>();
        serverExtras.put("accessToken", "token-1");
        serverExtras.put("adUnitId", "unit");
        CustomEventNative customEvent = (CustomEventNative) Class.forName("com.mopub.nativeads.GarleNoNative")
                .getDeclaredConstructor().newInstance();
        // Called directly, because this class shares CustomEventNative's package and so can reach
        // the protected method without reflection.
        customEvent.loadNativeAd(application, listener, new HashMap<String, Object>(), serverExtras);
        // The first result is cast to StaticNativeAd, so a failure code there would throw
        // ClassCastException.
        TestHost.waitFor(() -> !results.isEmpty());
        return (StaticNativeAd) results.get(0);
    }

    @Test
    public void loadsAStaticNativeAd() throws Exception {
        StaticNativeAd ad = loadAd();

        assertEquals("Puzzle", ad.getTitle());
        assertEquals("About Puzzle", ad.getText());
        assertEquals("https://cdn.example/Puzzle/icon.png", ad.getIconImageUrl());
        assertEquals("https://cdn.example/Puzzle/1200x627.png", ad.getMainImageUrl());
        assertEquals(4.5, ad.getStarRating(), 0);
        // A fixed text, since the API's ad carries no call to action.
        assertEquals("DOWNLOAD NOW!", ad.getCallToAction());
        assertEquals("https://track.example/Puzzle/click", ad.getClickDestinationUrl());
        assertEquals(List.of("https://track.example/Puzzle/imp"), ad.getImpressionTrackers());
        assertEquals("token-1", server.getRequests().get(0).getString("access_token"));
        assertEquals("unit_1200x627", server.getRequests().get(0).getJSONArray("ad_units").getJSONObject(0).getString("ad_unit_id"));
    }

    @Test
    public void mapsEachFailureOnTheMainLooper() throws Exception {
        // Built straight from its parts, so onLoadFailed can be called without any load.
        final GarleNoNative.GarleNoStaticNativeAd ad = new GarleNoNative.GarleNoStaticNativeAd(
                new com.garleno.sdk.NativeAd(application), new ImpressionTracker(application),
                new NativeClickHandler(application), listener);
        // The SDK reports some failures from its background thread.
        Thread sdkThread = new Thread(() -> {
            for (com.garleno.sdk.NativeAd.NativeErrorCode code : com.garleno.sdk.NativeAd.NativeErrorCode.values()) {
                ad.onLoadFailed(null, code);
            }
        });
        sdkThread.start();
        sdkThread.join();
        // Nothing has arrived yet, because the reports are only posted to the main looper.
        assertTrue(results.isEmpty());

        // Idling runs the posted reports. NETWORK_FAILED becomes NETWORK_INVALID_REQUEST, NO_FILL
        // becomes NETWORK_NO_FILL, and both OTHER and NO_TOKEN become UNSPECIFIED.
        shadowOf(Looper.getMainLooper()).idle();
        // OTHER, NETWORK_TIMEOUT, NETWORK_FAILED, NO_FILL, NO_TOKEN
        assertEquals(List.of(NativeErrorCode.UNSPECIFIED, NativeErrorCode.NETWORK_TIMEOUT, NativeErrorCode.NETWORK_INVALID_REQUEST,
                NativeErrorCode.NETWORK_NO_FILL, NativeErrorCode.UNSPECIFIED), results);
        assertEquals(List.of(true, true, true, true, true), onMainThread);
    }

    @Test
    public void tracksTheClicksAndImpressionOfThePreparedView() throws Exception {
        StaticNativeAd ad = loadAd();
        final List<String> events = new ArrayList<String>();
        ad.setNativeEventListener(new StaticNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                events.add("impressed");
            }

            @Override
            public void onAdClicked() {
                // Records whether the click URL had already been started when the host was told;
                // false means the host hears of the click first.
                events.add("clicked, url already opened: " + (shadowOf(application).peekNextStartedActivity() != null));
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);

        ad.prepare(view);
        // prepare alone records no impression, because the view is not yet attached to a window.
        assertTrue(events.isEmpty());
        activity.setContentView(view);
        // Attaching the view and idling lets the pre-draw pass see it shown, which records the
        // impression.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("impressed"), events);

        assertTrue(view.performClick());
        assertEquals(List.of("impressed", "clicked, url already opened: false"), events);
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://track.example/Puzzle/click", opened.getDataString());

        ad.clear(view);
        // clear removed the click listener, so performClick returns false and no activity is
        // started.
        assertFalse(view.performClick());
        assertNull(shadowOf(application).getNextStartedActivity());

        ad.destroy();
        results.clear();
        ((GarleNoNative.GarleNoStaticNativeAd) ad).loadAd("token-1", "unit");
        TestHost.waitUntilServed(server, 2);
        assertTrue(results.isEmpty());
    }
}
