// Stand-in for the MoPub SDK's NativeErrorCode: the codes GarleNoNative reports.
package com.mopub.nativeads;

public enum NativeErrorCode {
    /**
     * MoPub's enum has many more codes.
     */
    NETWORK_NO_FILL, NETWORK_INVALID_REQUEST, NETWORK_TIMEOUT, UNSPECIFIED
}
