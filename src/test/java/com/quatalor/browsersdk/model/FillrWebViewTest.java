package com.quatalor.browsersdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.quatalor.browsersdk.Fillr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FillrWebViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void populatesThePageWithBothPayloadsEscaped() {
        WebView webView = new WebView(context);
        FillrWebView fillrWebView = new FillrWebView(webView, Fillr.BROWSER_TYPE.WEB_VIEW);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        fillrWebView.populateWithMappings("{\"name\":\"O'Neil \\\\ <b>\"}", "{\"v\":\"a&b 50% >\",\n\t\"w\":\"\u2028\"}");

        assertEquals("javascript: PopWidgetInterface.populateWithMappings("
                + "JSON.parse('{\\u0022name\\u0022:\\u0022O\\u0027Neil \\u005c\\u005c \\u003cb\\u003e\\u0022}'), "
                + "JSON.parse('{\\u0022v\\u0022:\\u0022a\\u0026b 50\\u0025 \\u003e\\u0022,\\u000a\\u0009\\u0022w\\u0022:\\u0022\\u2028\\u0022}'));",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void scriptsAndBridgesOnlyAWebView() {
        WebView webView = new WebView(context);
        FillrWebView fillrWebView = new FillrWebView(webView, Fillr.BROWSER_TYPE.WEB_VIEW);
        fillrWebView.populateWithMappings(null, "{}");
        fillrWebView.populateWithMappings("{}", null);
        assertNull(shadowOf(webView).getLastLoadedUrl());

        Fillr.JSNativeInterface bridge = new Fillr.JSNativeInterface();
        fillrWebView.setJSInterface(bridge);
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("androidInterface"));

        // Another browser's view takes no script and no bridge, but the rest passes through.
        View otherView = new View(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(otherView);
        FillrWebView other = new FillrWebView(otherView, Fillr.BROWSER_TYPE.OTHER_VIEW);
        other.populateWithMappings("{}", "{}");
        other.loadJavascript("alert(1)");
        other.setJSInterface(bridge);
        other.scrollTo(3, 4);
        otherView.setFocusable(true);
        assertTrue(otherView.requestFocus());
        assertTrue(other.hasFocus());
        otherView.setVisibility(View.INVISIBLE);
        assertEquals(3, otherView.getScrollX());
        assertEquals(3, other.getScrollX());
        assertEquals(4, other.getScrollY());
        assertEquals(View.INVISIBLE, other.getVisibility());
    }
}
