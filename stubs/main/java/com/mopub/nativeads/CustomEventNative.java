// Stand-in for the MoPub SDK's CustomEventNative: only what GarleNoNative overrides and calls.
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {

    /**
     * The host creates the custom event by its class name and calls this with the extras of the ad
     * unit; the result comes back through the listener.
     */
    protected abstract void loadNativeAd(Context context,
                                         CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(StaticNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }
}
