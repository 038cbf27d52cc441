/*
 * Starts MainActivity under Robolectric and checks that Cordova opens the local start page and
 * registers WxpayPlugin under that name, the lookup WxpayPluginTest also depends on.
 */
package com.galdanex.yijianwww_f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdanex.cordova.wxpay.WxpayPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheWebAppWithWxpayPluginRegistered() {
        // setup() runs creation through resume, after which the web view exists and its plugin
        // manager can be queried.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();

        assertEquals("https://localhost/index.html", webView.getUrl());
        assertTrue(webView.getPluginManager().getPlugin("WxpayPlugin") instanceof WxpayPlugin);
    }
}
