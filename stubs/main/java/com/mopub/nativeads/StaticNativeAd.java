// Stand-in for the MoPub SDK's StaticNativeAd: keeps what an adapter sets for the host to read,
// and tells the host of clicks and impressions. Not the SDK's code.
package com.mopub.nativeads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class StaticNativeAd {

    /** The host's side: told when the ad is clicked or seen. */
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private String title;
    private String text;
    private String iconImageUrl;
    private String mainImageUrl;
    private double starRating;
    private String callToAction;
    private String clickDestinationUrl;
    private final List<String> impressionTrackers = new ArrayList<String>();
    private NativeEventListener nativeEventListener;

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    public abstract void handleClick(View view);

    public abstract void recordImpression(View view);

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    protected void notifyAdClicked() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdClicked();
        }
    }

    protected void notifyAdImpressed() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdImpressed();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public double getStarRating() {
        return starRating;
    }

    /**
     * This stub keeps any double, including a negative one or one above 5, and its primitive field
     * starts at 0 and cannot be null. MoPub's setStarRating takes a nullable Double and ignores a
     * rating outside 0 to 5.
     */
    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getClickDestinationUrl() {
        return clickDestinationUrl;
    }

    public void setClickDestinationUrl(String clickDestinationUrl) {
        this.clickDestinationUrl = clickDestinationUrl;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public void addImpressionTracker(String url) {
        impressionTrackers.add(url);
    }
}
