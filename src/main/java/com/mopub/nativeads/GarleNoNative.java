/*
 * Loads a third-party native ad through the CustomEventNative contract. loadNativeAd builds the
 * SDK ad, an impression tracker and a click handler, wraps them in GarleNoStaticNativeAd, and
 * starts the request with two values from serverExtras. The wrapper registers itself as the SDK
 * listener, so results come back through onLoaded or onLoadFailed. onLoaded copies the ad's fields
 * and reports success, and onLoadFailed maps the error and reports failure. After a load, prepare
 * attaches a view to impression and click tracking, clear detaches it, and destroy releases the
 * tracker and the SDK ad.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.List;
import java.util.Map;

public class GarleNoNative extends CustomEventNative{
    private final static String TAG = "MoPub-GarleNo-Native";
    /**
     * Bound to the main looper, so failure callbacks posted through it run on the UI thread
     * whatever thread the SDK reports from.
     */
    private static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    @Override
    protected void loadNativeAd(final Context context,
                                final CustomEventNativeListener customEventNativeListener,
                                final Map<String, Object> localExtras,
                                final Map<String, String> serverExtras) {
        final com.garleno.sdk.NativeAd nativeAd = new com.garleno.sdk.NativeAd(context);
        final ImpressionTracker impressionTracker = new ImpressionTracker(context);
        final NativeClickHandler clickHandler = new NativeClickHandler(context);

        // Creating the wrapper registers it as the SDK listener, and this happens before loadAd
        // below starts the request.
        final GarleNoStaticNativeAd garleNoStaticNativeAd = new GarleNoStaticNativeAd(nativeAd, impressionTracker, clickHandler,
                customEventNativeListener);

        // A missing key yields null here, and that null is passed on to load unchanged.
        final String accessToken = serverExtras.get("accessToken");
        final String adUnitId = serverExtras.get("adUnitId");

        garleNoStaticNativeAd.loadAd(accessToken, adUnitId);
    }

    /**
     * Adapts a GarleNo native ad to MoPub's StaticNativeAd. It copies the loaded fields and
     * forwards load results to the MoPub listener.
     */
    static class GarleNoStaticNativeAd extends StaticNativeAd implements com.garleno.sdk.NativeAd.NativeAdListener {
        private com.garleno.sdk.NativeAd nativeAd;
        private final CustomEventNativeListener customEventNativeListener;
        private final NativeClickHandler nativeClickHandler;
        private final ImpressionTracker impressionTracker;

        public GarleNoStaticNativeAd(com.garleno.sdk.NativeAd nativeAd, ImpressionTracker impressionTracker, NativeClickHandler nativeClickHandler,
                                     CustomEventNativeListener customEventNativeListener) {
            this.nativeAd = nativeAd;
            this.impressionTracker = impressionTracker;
            this.nativeClickHandler = nativeClickHandler;
            this.customEventNativeListener = customEventNativeListener;
            // Done last in the constructor, after every field the callbacks use has been assigned.
            this.nativeAd.setListener(this);
        }

        @Override
        public void clear(View view) {
            impressionTracker.removeView(view);
            nativeClickHandler.clearOnClickListener(view);
        }

        @Override
        public void destroy() {
            // Per-view tracking is removed in clear; this releases the shared tracker and the SDK
            // ad itself.
            impressionTracker.destroy();
            nativeAd.destroy();
        }

        @Override
        public void handleClick(View view) {
            // The click is reported to the base class before the destination is opened.
            notifyAdClicked();
            final String clickThroughUrl = getClickDestinationUrl();
            nativeClickHandler.openClickDestinationUrl(clickThroughUrl, view);
            Log.d(TAG, "GarleNo native ad clicked: " + clickThroughUrl);
        }

        void loadAd(String accessToken, String adUnitId) {
            Log.d(TAG, "Loading GarleNo native ad using access token: " + accessToken);
            nativeAd.load(accessToken, adUnitId);
        }

        @Override
        public void onLoadFailed(Exception ex, com.garleno.sdk.NativeAd.NativeErrorCode nativeErrorCode) {
            Log.e(TAG, "GarleNo native ad failed with error code: " + nativeErrorCode, ex);

            NativeErrorCode errorCode;

            // For example, the SDK's NETWORK_FAILED is reported as NETWORK_INVALID_REQUEST rather
            // than as a timeout.
            switch (nativeErrorCode) {
                case NO_FILL:
                    errorCode = NativeErrorCode.NETWORK_NO_FILL;
                    break;
                case NETWORK_FAILED:
                    errorCode = NativeErrorCode.NETWORK_INVALID_REQUEST;
                    break;
                case NETWORK_TIMEOUT:
                    errorCode = NativeErrorCode.NETWORK_TIMEOUT;
                    break;
                // Any GarleNo code not listed, including ones added later, maps to UNSPECIFIED.
                default:
                    errorCode = NativeErrorCode.UNSPECIFIED;
                    break;
            }

            // Only failure is posted; onLoaded calls its listener directly on whatever thread the
            // SDK uses.
            UI_THREAD_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    customEventNativeListener.onNativeAdFailed(errorCode);
                }
            });
        }

        @Override
        public void onLoaded(com.garleno.sdk.NativeAd nativeAd) {
            final com.garleno.sdk.NativeAd.NativeAdInfo nativeAdInfo = nativeAd.getNativeAdInfo();
            setTitle(nativeAdInfo.getTitle());
            setText(nativeAdInfo.getText());
            setIconImageUrl(nativeAdInfo.getIconImageUrl());
            setMainImageUrl(nativeAdInfo.getMainImageUrl());
            setStarRating(nativeAdInfo.getStarRating());
            // Fixed text, not taken from the ad info.
            setCallToAction("DOWNLOAD NOW!");
            setClickDestinationUrl(nativeAdInfo.getClickUrl());

            // A null list is skipped, and each URL in a non-null list is added as a separate
            // impression tracker.
            final List<String> impressionUrls = nativeAdInfo.getImpressionUrls();
            if (impressionUrls != null) {
                for (String impressionUrl : impressionUrls) {
                    addImpressionTracker(impressionUrl);
                }
            }
            setText(nativeAdInfo.getText());

            // Called only after every field above is set, so the listener receives a fully
            // populated ad.
            customEventNativeListener.onNativeAdLoaded(this);
        }

        @Override
        public void prepare(View view) {
            // Both take this ad as the target, so the tracker can call recordImpression and the
            // handler can call handleClick for this view.
            impressionTracker.addView(view, this);
            nativeClickHandler.setOnClickListener(view, this);
        }

        @Override
        public void recordImpression(View view) {
            notifyAdImpressed();
            // TODO notify to GarleNo that an impression happened
        }
    }
}
