package com.quatalor.browsersdk;

/**
 * Types shared by the browser integration
 */
public class Fillr {

    /**
     * Kinds of browser view that FillrWebView can wrap: only a WEB_VIEW runs script
     * and takes a JS interface, any other view is passed through
     */
    public enum BROWSER_TYPE {
        WEB_VIEW, OTHER_VIEW
    }

    /**
     * Native object that the page reaches as "androidInterface"
     */
    public static class JSNativeInterface {
    }
}
