// Stand-in for the MoPub SDK's ClientMetadata: only what NativeAd calls. Not the SDK's code.
package com.mopub.common;

import android.os.Build;

import java.util.UUID;

public class ClientMetadata {
    private static ClientMetadata instance;

    // Made once, like an advertising id, in the "kind:id" form that NativeAd strips to its id.
    private final String deviceId = "ifa:" + UUID.randomUUID();

    public static synchronized ClientMetadata getInstance() {
        if (instance == null) {
            instance = new ClientMetadata();
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
