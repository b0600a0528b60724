package com.quatalor.browsersdk.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;

import com.quatalor.browsersdk.Fillr;

import java.util.Locale;

/**
 * View object that wraps the browser's web view depending
 * on the type of browser integration
 */
public class FillrWebView {
    private Fillr.BROWSER_TYPE browserType;
    private View mWebView;

    /**
     * Construct view for webview
     * @param view view for a webview object
     * @param browserType type of webview being passed in
     */
    public FillrWebView(View view, Fillr.BROWSER_TYPE browserType){
        this.mWebView = view;
        this.browserType = browserType;

        // JavaScript must be on before any script or bridge call, or loadJavascript and the JS
        // interface do nothing.
        initializeWebViewSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebViewSettings(){
        // set webview settings
        if(this.mWebView instanceof WebView) {
            WebView wv = (WebView) mWebView;
            wv.getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     *
     * Fillr SDK User Webview Methods
     * Mapping User's Webview calls ***************************
     *
     */
    
    public int getScrollX(){
        return mWebView.getScrollX();
    }

    public int getScrollY(){ return mWebView.getScrollY(); }

    public int getVisibility(){
        return mWebView.getVisibility();
    }

    public boolean hasFocus(){
        return mWebView.hasFocus();
    }

    public void loadJavascript(final String script){
        // Only a real WebView can run script. Any other View wrapped here silently ignores the
        // call.
        if(mWebView instanceof WebView) {
            ((WebView)mWebView).loadUrl("javascript: " + script);
        }
    }

    public void populateWithMappings(final String mappingsJSON, final String filledValuesData) {

        // Both payloads are needed. If either is null, nothing is sent to the page.
        if(filledValuesData == null || mappingsJSON == null){
            // Don't do anything without data or mappings
            return;
        }
        // Both payloads go into single-quoted JS string literals that JSON.parse then decodes, so
        // they must be escaped before being joined in.
        String script = "PopWidgetInterface.populateWithMappings(JSON.parse('"+escapeForJsString(mappingsJSON)+"'), JSON.parse('"+escapeForJsString(filledValuesData)+"'));";
        loadJavascript(script);
    }

    private static String escapeForJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes and backslash could end or alter the single-quoted literal. Control chars and
            // U+2028/2029 are line terminators in older JavaScript. '<', '>', '&' and '%' are also
            // encoded so the javascript: URL holds none of them raw.
            if (c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void scrollTo(int scrollX, int scrollY){
        mWebView.scrollTo(scrollX, scrollY);
    }

    /**
     * Used for Fillr SDK Javascript -> Android Communication
     * adds interface object for calling native method
     * @param jsNativeInterface
     */
    public void setJSInterface(Fillr.JSNativeInterface jsNativeInterface){
        if(mWebView instanceof WebView) {
            // Javascript Bridge: allows Javascript function to call
            // methods on android native instance
            ((WebView)mWebView).addJavascriptInterface(jsNativeInterface, "androidInterface");
        }
    }

}
