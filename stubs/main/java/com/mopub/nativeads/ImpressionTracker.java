// Stand-in for the MoPub SDK's ImpressionTracker: records an ad's impression once its view is
// shown on screen. Not the SDK's code.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {
    private final Map<View, ViewTreeObserver.OnPreDrawListener> watchedViews =
            new HashMap<View, ViewTreeObserver.OnPreDrawListener>();

    public ImpressionTracker(Context context) {
    }

    /** Watches the view; the first time it is drawn while shown, the ad records its impression. */
    public void addView(final View view, final StaticNativeAd ad) {
        removeView(view);
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Any visible part on a single draw records the impression here. MoPub's own
                // tracker needs the view to stay partly shown for a time.
                if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                    removeView(view);
                    ad.recordImpression(view);
                }
                return true;
            }
        };
        watchedViews.put(view, listener);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public void removeView(View view) {
        ViewTreeObserver.OnPreDrawListener listener = watchedViews.remove(view);
        if (listener != null) {
            view.getViewTreeObserver().removeOnPreDrawListener(listener);
        }
    }

    public void destroy() {
        for (View view : new ArrayList<View>(watchedViews.keySet())) {
            removeView(view);
        }
    }
}
