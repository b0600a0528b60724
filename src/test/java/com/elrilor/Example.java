/*
 * Runs the whole integration once on Robolectric and prints what each layer gives back. A local
 * OnlineApiServer first serves a direct GarleNo NativeAd load. It then serves the GarleNoNative
 * custom event, reached through its protected entry point, whose StaticNativeAd is shown, clicked
 * and cleared on an Activity's view. Last, a FillrWebView escapes two JSON payloads into a script
 * URL and registers the bridge. Each wait goes through TestHost.waitFor, so a load that never
 * answers ends the run with a "timed out" failure after ten seconds.
 */
package com.elrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garleno.onlineapi.OnlineApiServer;
import com.garleno.sdk.NativeAd;
import com.garleno.sdk.TestHost;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The project's start: plays the host app, on Robolectric, against the online API stand-in, and
 * prints what comes back. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The inventory holds one ad at each of 1024x768, 1200x628 and 320x50, and none at
        // 1200x627.
        OnlineApiServer api = new OnlineApiServer(0, new JSONArray()
                .put(TestHost.ad("SpaceRun", "1024x768"))
                .put(TestHost.ad("PuzzleQuest", "1200x628"))
                .put(TestHost.ad("TinyBanner", "320x50")));
        // This is set before any NativeAd exists, because TestHost notes that NativeAd reads this
        // property only once.
        System.setProperty("garleno.onlineApiUrl", api.getUrl());
        System.out.println("Online API stand-in at " + api.getUrl());

        // 1. The GarleNo SDK on its own.
        final NativeAd[] loaded = new NativeAd[1];
        NativeAd nativeAd = new NativeAd(application);
        // A one-element array lets the anonymous listener hand the ad back, since an inner class
        // can only capture effectively final locals.
        nativeAd.setListener(new NativeAd.DefaultNativeAdListener() {
            @Override
            public void onLoaded(NativeAd ad) {
                loaded[0] = ad;
            }
        });
        nativeAd.load("example-token", "example");
        TestHost.waitFor(() -> loaded[0] != null);
        NativeAd.NativeAdInfo info = loaded[0].getNativeAdInfo();
        System.out.println("\nGarleNo NativeAd loaded:");
        System.out.println("  title: " + info.getTitle() + "\n  text: " + info.getText()
                + "\n  star rating: " + info.getStarRating() + "\n  icon: " + info.getIconImageUrl()
                + "\n  main image: " + info.getMainImageUrl() + "\n  click URL: " + info.getClickUrl()
                + "\n  impression URLs: " + info.getImpressionUrls());

        // 2. The MoPub custom event, created and called as MoPub does.
        CustomEventNative customEvent = (CustomEventNative) Class.forName("com.mopub.nativeads.GarleNoNative")
                .getDeclaredConstructor().newInstance();
        // loadNativeAd is protected and this class is outside com.mopub.nativeads, so it is looked
        // up and opened with setAccessible. The four parameter types must match the declaration,
        // or getDeclaredMethod throws NoSuchMethodException.
        Method loadNativeAd = CustomEventNative.class.getDeclaredMethod("loadNativeAd", Context.class,
                CustomEventNative.CustomEventNativeListener.class, Map.class, Map.class);
        loadNativeAd.setAccessible(true);
        // The custom event reads its token and ad unit from these extras. Under the prefix_size
        // scheme that NativeAdTest checks, "mopub-example" should yield units such as
        // mopub-example_1200x627.
        Map<String, String> serverExtras = new HashMap<String, String>();
        serverExtras.put("accessToken", "example-token");
        serverExtras.put("adUnitId", "mopub-example");
        final StaticNativeAd[] mopubAd = new StaticNativeAd[1];
        loadNativeAd.invoke(customEvent, application, new CustomEventNative.CustomEventNativeListener() {
            @Override
            public void onNativeAdLoaded(StaticNativeAd ad) {
                mopubAd[0] = ad;
            }

            @Override
            public void onNativeAdFailed(NativeErrorCode errorCode) {
                // A failure is only printed, so the wait below then runs out and fails the run.
                System.out.println("MoPub load failed: " + errorCode);
            }
        }, new HashMap<String, Object>(), serverExtras);
        TestHost.waitFor(() -> mopubAd[0] != null);
        StaticNativeAd ad = mopubAd[0];
        System.out.println("\nGarleNoNative handed MoPub a StaticNativeAd:");
        System.out.println("  title: " + ad.getTitle() + "\n  text: " + ad.getText()
                + "\n  star rating: " + ad.getStarRating() + "\n  icon: " + ad.getIconImageUrl()
                + "\n  main image: " + ad.getMainImageUrl() + "\n  call to action: " + ad.getCallToAction()
                + "\n  click URL: " + ad.getClickDestinationUrl() + "\n  impression trackers: " + ad.getImpressionTrackers());

        // The listener is set before prepare, so the impression recorded on the first draw already
        // has someone to tell.
        ad.setNativeEventListener(new StaticNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                System.out.println("  MoPub was told of the impression");
            }

            @Override
            public void onAdClicked() {
                System.out.println("  MoPub was told of the click");
            }
        });
        // A set-up Activity gives the view a window; a view that is never shown is never drawn and
        // counts no impression.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView adView = new TextView(activity);
        adView.setText(ad.getTitle() + " - " + ad.getCallToAction());
        ad.prepare(adView);
        System.out.println("Showing the ad's view:");
        activity.setContentView(adView);
        // Idling runs the pending pre-draw pass, which sees the view shown and records the
        // impression.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Clicking it:");
        adView.performClick();
        // The click opened the click URL as an ACTION_VIEW intent; if nothing had been started
        // this would be null and the next line would throw.
        Intent opened = shadowOf(application).getNextStartedActivity();
        System.out.println("  opened: " + opened.getAction() + " " + opened.getDataString());
        ad.clear(adView);
        // clear removed the click listener, so performClick finds none and this prints false.
        System.out.println("After clear, a click is handled: " + adView.performClick());
        ad.destroy();

        // 3. FillrWebView on a WebView.
        WebView webView = new WebView(activity);
        FillrWebView fillrWebView = new FillrWebView(webView, Fillr.BROWSER_TYPE.WEB_VIEW);
        fillrWebView.populateWithMappings("{\"fields\": [\"name\", \"note\"]}",
                "{\"name\": \"Dan \\\"D\\\" O'Neil\",\n \"note\": \"C:\\\\temp <b>&</b> 100%\"}");
        System.out.println("\nFillrWebView sent the page:\n  " + shadowOf(webView).getLastLoadedUrl());
        fillrWebView.setJSInterface(new Fillr.JSNativeInterface());
        System.out.println("Bridge registered as androidInterface: "
                + (shadowOf(webView).getJavascriptInterface("androidInterface") instanceof Fillr.JSNativeInterface));
        api.stop();
    }
}
