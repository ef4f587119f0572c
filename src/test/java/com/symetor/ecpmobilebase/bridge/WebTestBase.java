/*
 * Base for Robolectric tests that play the web page's side of WebActivity. open() must run first,
 * because every other helper reads the activity, WebView and WebBridge fields it fills. It
 * registers the MediaScanner provider, builds and sets up the activity, takes the WebView's chrome
 * client as the bridge, and runs pending main-looper work. call(), reply() and event() then act as
 * the page's script: call() sends a prompt, reply() reads the answer, and event() reads the
 * shellNotify callbacks. closeWeb() destroys the activity after each test.
 */
package com.symetor.ecpmobilebase.bridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the web tests: open WebActivity as a screen does, act as the page. */
public abstract class WebTestBase {

    protected ActivityController<WebActivity> controller;
    protected WebActivity activity;
    protected WebView webView;
    protected WebBridge bridge;

    protected WebActivity open(Bundle params) {
        // Registered before the activity starts, so a content call on the "media" authority during
        // setup or the test reaches MediaScanner.call().
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        controller = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtras(params)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The cast only holds while WebActivity installs a WebBridge as its WebChromeClient;
        // otherwise open() throws ClassCastException.
        bridge = (WebBridge) shadowOf(webView).getWebChromeClient();
        // Runs the work that setup posted to the main looper, so the page is settled before the
        // test acts.
        idle();
        return activity;
    }

    protected WebActivity openPage(String page) {
        return open(CommUtil.getWebParams(page, ""));
    }

    /** What a page's script does: prompt(name, jsonText); the reply the page gets. */
    protected String call(String name, String json) {
        // The confirm callback does nothing; getStringResult() later gives the string the bridge
        // confirmed, or null when the bridge never confirmed.
        JsPromptResult result = new JsPromptResult(r -> { });
        // true means the bridge handled the prompt; the WebView's current URL is passed as the
        // page's origin.
        assertTrue(bridge.onJsPrompt(webView, webView.getUrl(), name, json, result));
        return result.getStringResult();
    }

    /** The reply a command gives the page, as "success|result". */
    protected String reply(String name, String json) throws Exception {
        return flat(new JSONObject(call(name, json)));
    }

    /** The last PJF.shellNotify the page got, as "success|result"; it must be for eventId. */
    protected String event(String eventId) throws Exception {
        // Evaluations posted to the main looper must run before the last evaluated script is read.
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:PJF.shellNotify('" + eventId + "',";
        // The script itself is the failure message, so a failing test shows what was actually
        // evaluated.
        assertTrue(js, js != null && js.startsWith(prefix) && js.endsWith(")"));
        // E.g. for eventId "scan",
        // javascript:PJF.shellNotify('scan',{"success":true,"result":"ok"}) loses its prefix and
        // closing parenthesis, and the remaining object flattens to true|ok.
        return flat(new JSONObject(js.substring(prefix.length(), js.length() - 1)));
    }

    private static String flat(JSONObject o) throws Exception {
        // getBoolean and getString throw JSONException when a key is missing, so a reply without
        // success or result fails the test.
        return o.getBoolean("success") + "|" + o.getString("result");
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (bounded, ~20 s) for work of other threads (HTTP callbacks) to reach the main looper. */
    protected static void waitFor(Callable<Boolean> cond) throws Exception {
        // At most 1000 rounds, each a 20 ms sleep followed by a looper idle; if cond never becomes
        // true the loop just ends without failing, so the caller must assert the outcome itself.
        for (int i = 0; i < 1000 && !cond.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    protected static Intent nextStarted(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @After
    public void closeWeb() {
        // Skips tests that never called open() and activities the test already destroyed.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /** The device's media scanner: a camera target file handed to it keeps its file Uri. */
    public static class MediaScanner extends android.content.ContentProvider {
        /**
         * Ignores method and extras: arg is taken as a file path and returned as a file Uri under
         * EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * true reports the provider as loaded; the other operations below do nothing and return
         * null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public Uri insert(Uri u, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
