/*
 * Drives WxpayPlugin through execute, the entry point the page's calls reach, on the instance
 * MainActivity registers when Robolectric starts it. Each test builds a fresh activity and calls
 * exec with an action and JSON arguments. It then reads the last result the callback captured or,
 * for requests handed to WeChat, the intent Robolectric recorded. WeChat counts as installed only
 * after installWeChat, so tests that skip it cover the failure path. Pay sends off the test
 * thread, so its checks poll with short sleeps.
 */
package com.galdanex.cordova.wxpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galdanex.yijianwww_f.MainActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs the plugin's actions as the page calls them, on the plugin that the started app registers. */
@RunWith(RobolectricTestRunner.class)
public class WxpayPluginTest {
    /**
     * The plugin's error for an empty string (coolMethod) or a null object (pay, share).
     */
    private static final String NO_ARGUMENT = "Expected one non-empty string argument.";

    private MainActivity activity;
    private CordovaWebView webView;
    private WxpayPlugin plugin;
    /**
     * Written from whichever thread sends the result, pay's background thread included, and read
     * by the test thread, hence volatile.
     */
    private volatile PluginResult result;

    @Before
    public void startApp() {
        // setup() carries the activity through creation and resume, so the web view and plugin
        // manager exist before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        // This is the instance the page's calls reach, so any static state it sets is what the app
        // itself would see.
        plugin = (WxpayPlugin) webView.getPluginManager().getPlugin("WxpayPlugin");
    }

    /**
     * Each call gives a fresh context, because a finished context ignores later results and one
     * test may run several actions.
     */
    private CallbackContext callback() {
        return new CallbackContext("WxpayPlugin1", webView) {
            @Override
            public synchronized void sendPluginResult(PluginResult pluginResult) {
                if (!isFinished()) { // Cordova drops what comes after the last result
                    result = pluginResult;
                }
                // Passing the result on lets the base class mark the context finished, which the
                // pay tests read through isFinished.
                super.sendPluginResult(pluginResult);
            }
        };
    }

    private CallbackContext exec(String action, String args) throws Exception {
        CallbackContext callback = callback();
        // true means the plugin claimed the action; org.json parses leniently, so the tests'
        // single-quoted, unquoted-key objects are accepted.
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    private void assertResult(PluginResult.Status status, String message) {
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the shadow package manager knows this package, sendReq starts an activity for
        // WeChat instead of returning false.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /** What WeChat was handed: pay sends from Cordova's thread pool, so this waits for it. */
    private Object weChatRequest() throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            // getNextStartedActivity also removes the intent, so each request is read exactly
            // once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                assertEquals("com.tencent.mm", intent.getPackage());
                // The request travels as the "req" extra of an intent aimed at WeChat's package.
                return intent.getSerializableExtra("req");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request reached WeChat");
    }

    @Test
    public void coolMethodEchoesTheMessage() throws Exception {
        exec("coolMethod", "[\"hello\"]");
        assertResult(PluginResult.Status.OK, "hello");
    }

    @Test
    public void coolMethodRefusesAnEmptyMessageAndUnknownActionsAreNotHandled() throws Exception {
        exec("coolMethod", "[\"\"]");
        assertResult(PluginResult.Status.ERROR, NO_ARGUMENT);
        // An unknown action returns false instead of sending an error, leaving Cordova to report
        // it.
        assertFalse(plugin.execute("refund", new JSONArray(), callback()));
    }

    @Test
    public void payHandsThePaymentToWeChat() throws Exception {
        installWeChat();
        CallbackContext callback = exec("pay", "[{appid:'wx1', partnerid:'p2', prepayid:'pp3', noncestr:'n4', timestamp:'5', package:'Sign=WXPay', sign:'s6'}]");

        PayReq req = (PayReq) weChatRequest();
        assertEquals("wx1", req.appId);
        assertEquals("p2", req.partnerId);
        assertEquals("pp3", req.prepayId);
        assertEquals("n4", req.nonceStr);
        assertEquals("5", req.timeStamp);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s6", req.sign);
        // The plugin fills extData itself; the arguments carry no such key.
        assertEquals("app data", req.extData);
        // WeChat answers the payment later, through the callback that pay keeps open
        assertFalse(callback.isFinished());
        // The plugin keeps the callback in a static field for WeChat's later answer.
        assertSame(callback, WxpayPlugin.currentCallbackContext);
    }

    @Test
    public void payShowsTheServersErrorAndRefusesANullArgument() throws Exception {
        installWeChat();
        // With retcode present the plugin never contacts WeChat: it prefixes "返回错误" to retmsg, so
        // '签名错误' becomes "返回错误签名错误", shown as a toast and sent as the error.
        exec("pay", "[{appid:'wx1', retcode:'-1', retmsg:'签名错误'}]");
        assertEquals("返回错误签名错误", ShadowToast.getTextOfLatestToast());
        assertResult(PluginResult.Status.ERROR, "返回错误签名错误");
        assertNull(shadowOf(activity).getNextStartedActivity());

        exec("pay", "[null]");
        assertResult(PluginResult.Status.ERROR, NO_ARGUMENT);
    }

    @Test
    public void shareHandsTheWebPageToWeChat() throws Exception {
        installWeChat();
        CallbackContext callback = exec("share", "[{appid:'wx1', webpageUrl:'https://example.com/a', title:'微信',"
                + " description:'我才4岁', image:'data:image/png;base64,AAEC', scene:'WXSceneTimeline'}]");

        SendMessageToWX.Req req = (SendMessageToWX.Req) weChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("微信", req.message.title);
        assertEquals("我才4岁", req.message.description);
        // The base64 payload of the data URL becomes the thumbnail bytes.
        assertArrayEquals(new byte[] {0, 1, 2}, req.message.thumbData);
        assertSame(callback, WxpayPlugin.currentCallbackContext);
    }

    @Test
    public void shareNamesFavoriteAndSendsAnyOtherSceneToASessionAndRefusesANullArgument() throws Exception {
        installWeChat();
        exec("share", "[{webpageUrl:'https://example.com', scene:'WXSceneFavorite'}]");
        // weChatRequest consumes one intent per call, so the two shares are read in order.
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, ((SendMessageToWX.Req) weChatRequest()).scene);
        exec("share", "[{webpageUrl:'https://example.com', scene:'chat'}]");
        // A scene name like 'chat' that matches neither timeline nor favorite gives a chat
        // session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) weChatRequest()).scene);

        exec("share", "[null]");
        assertResult(PluginResult.Status.ERROR, NO_ARGUMENT);
    }

    @Test
    public void payAndShareFailWhenWeChatCannotTakeTheRequest() throws Exception {
        // WeChat is not installed in this test, so sendReq returns false and share reports the
        // failure at once.
        exec("share", "[{webpageUrl:'https://example.com'}]");
        assertResult(PluginResult.Status.ERROR, "分享失败！");

        CallbackContext callback = exec("pay", "[{appid:'wx1', prepayid:'pp3'}]");
        // Pay's failure comes only after its background send, so this waits up to about 5 seconds
        // for the callback to finish.
        for (int i = 0; i < 100 && !callback.isFinished(); i++) {
            Thread.sleep(50); // pay sends from Cordova's thread pool
        }
        assertResult(PluginResult.Status.ERROR, "支付失败！");
    }
}
