/*
 * Checks how the web activity opens and runs a page: the URL, header and cookie it starts with,
 * the loading and error dialogs, resources served from local files and a URL cache, link handling,
 * header commands and header messages, logout and a picked contact. Tests drive the WebViewClient
 * the activity installed directly, calling its page callbacks as the WebView would, and read what
 * the page is told through event and reply. Page parameters come from CommUtil.getWebParams and
 * are edited as a JSON string inside the Bundle before open is called.
 */
package com.symetor.ecpmobilebase.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.symetor.ecpmobile.ecp.activity.MainActivity;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.stubs.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Opening a page, the header, the session, links and contacts. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends WebTestBase {

    /**
     * Pages under this base count as the app's own pages, which changes how the left button and a
     * missing page are handled.
     */
    private static final String APP_PAGE = "https://mhealth.portal.example/home/";

    /**
     * Starts from the default parameters for the msg page, parses their webData JSON, turns on the
     * header with a title, left text and the given left action, then writes it back as a string,
     * since the Bundle holds webData only in that form.
     */
    private Bundle params(String leftAction) {
        Bundle b = CommUtil.getWebParams("msg", "");
        JSONObject web = new JSONObject(b.getString("webData"));
        JSONObject conf = new JSONObject();
        conf.put("title", "我的消息");
        conf.put("leftText", "返回");
        conf.put("leftActionType", leftAction);
        web.put("showHeader", true);
        web.put("headerConf", conf);
        b.putString("webData", web.toString());
        return b;
    }

    /**
     * The client the activity set on its WebView, taken from the shadow so tests can call its
     * callbacks themselves.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void openingPageLoadsUrlWithHeaderCookieAndLoading() {
        // Stored before opening so the activity can copy it into the WebView cookie store for the
        // page's host.
        SharedPreferencesHelper.getInstance().put("sys_cookie", "SPRING_SECURITY_REMEMBER_ME_COOKIE=m1");
        Bundle b = params("default");
        // The expected URL is read from the same parameters the activity gets, so the test does
        // not depend on how getWebParams builds it.
        String url = new JSONObject(b.getString("webData")).optString("url");
        open(b);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerBar).getVisibility());
        assertEquals("我的消息", text(R.id.headerBar_headertext));
        assertEquals("返回", text(R.id.headerBar_lefttext));
        // The cookie is looked up for the https origin of the page's host.
        assertTrue(CookieManager.getInstance().getCookie("https://" + Uri.parse(url).getHost())
                .contains("SPRING_SECURITY_REMEMBER_ME_COOKIE=m1"));
        // The loading dialog is expected only after the clock is moved on by 20, not as soon as
        // the page starts.
        idleFor(20);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Finishing the page should close the loading dialog once posted work runs.
        client().onPageFinished(webView, url);
        idle();
        assertTrue(!loading.isShowing());
    }

    @Test
    public void pageResourcesComeFromLocalFilesAndTheCache() throws Exception {
        openPage("msg");
        // The URL cache lives under the cache directory as urlcache, then the host, then the URL
        // path.
        File cached = new File(activity.getCacheDir(), "urlcache/mhealth.portal.example/home/app.js");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "var a=1;".getBytes("UTF-8"));
        // A request whose host and path match a cached file is served from it, with a JavaScript
        // MIME type taken from the .js ending.
        WebResourceResponse js = client().shouldInterceptRequest(webView, "http://mhealth.portal.example/home/app.js");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals("var a=1;", new String(readAll(js.getData()), "UTF-8"));
        // A query string makes the lookup miss, and a null answer lets the WebView fetch from the
        // network itself; a file not in the cache is passed on the same way.
        assertNull(client().shouldInterceptRequest(webView, "http://mhealth.portal.example/home/app.js?v=2"));
        assertNull(client().shouldInterceptRequest(webView, "http://mhealth.portal.example/home/other.js"));
        // A file URL is also answered from disk by the client.
        WebResourceResponse local = client().shouldInterceptRequest(webView, "file://" + cached);
        assertEquals("var a=1;", new String(readAll(local.getData()), "UTF-8"));
    }

    /**
     * Reads the whole stream one byte at a time until read returns -1, then closes it; the test
     * bodies are only a few bytes long.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read())
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void htmlPageLoadsItsHtmlAndLeftButtonCloses() {
        Bundle b = CommUtil.getWebParams("msg", "");
        // With type 1 and an html string, the markup is expected to load through
        // loadDataWithBaseURL instead of a URL.
        b.putInt("type", 1);
        b.putString("html", "<p>hello</p>");
        open(b);
        assertEquals("<p>hello</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // On this page the left button just closes the activity.
        click(R.id.left);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftButtonTellsAppPagesElseGoesBack() throws Exception {
        open(params("default"));
        // On an app page the left button is left to the page, which gets a header event instead of
        // any navigation.
        client().onPageFinished(webView, APP_PAGE + "msg");
        click(R.id.left);
        assertEquals("true|", event("_header_left_btn_clicked_"));
        // An outside page with history makes the left button go back once in the WebView.
        client().onPageFinished(webView, "https://news.example/a.html");   // an outside page, with history
        shadowOf(webView).pushEntryToHistory("https://news.example/b.html");
        shadowOf(webView).setCanGoBack(true);
        click(R.id.left);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With no history left, the same button closes the activity.
        shadowOf(webView).setCanGoBack(false);
        click(R.id.left);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftButtonOfClosePageSendsClose() throws Exception {
        open(params("close"));
        click(R.id.left);
        String close = event("_sys_webview_close_");
        // The event text starts with "true|", five characters, so substring(5) leaves the JSON
        // payload whose isTop must be true.
        assertTrue(close, new org.json.JSONObject(close.substring(5)).getBoolean("isTop"));
    }

    @Test
    public void missingPageToastsAndCloses() {
        openPage("msg");
        // An app page whose path ends in 404 is treated as missing: a toast is shown and the
        // activity closes.
        client().onPageFinished(webView, APP_PAGE + "404");
        idle();
        assertEquals(activity.getString(R.string.page_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Reports a host lookup error (-2) and then the page finishing, as the WebView does for a
     * failed load; idle lets the retry dialog appear, and each call returns the new dialog it
     * raised.
     */
    private Dialog failLoad() {
        client().onReceivedError(webView, -2, "host lookup", APP_PAGE + "msg");
        client().onPageFinished(webView, APP_PAGE + "msg");
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void failedLoadOffersRetryOrExit() {
        openPage("msg");
        // Retry reloads the WebView once; the second failure's exit button closes the activity.
        failLoad().findViewById(R.id.ccb_dialog_ok).performClick();   // 重试
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        failLoad().findViewById(R.id.ccb_dialog_cancel).performClick();   // 退出
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerCommandsShowAndHideParts() throws Exception {
        openPage("msg");
        assertEquals("true|", reply("showHeader", "{}"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerBar).getVisibility());
        // The two left buttons replace each other, so exactly one of them is visible at a time.
        call("showHeaderLeftCloseBtn", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.left).getVisibility());
        call("showHeaderLeftBtn", "");
        assertEquals(View.GONE, activity.findViewById(R.id.left_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left).getVisibility());
        call("hideHeaderAndStatuBar", "");
        assertEquals(View.GONE, activity.findViewById(R.id.headerBar).getVisibility());
        // showLoading replies with 0 as its payload.
        assertEquals("true|0", reply("showLoading", ""));
        // An unknown command and an argument that is not JSON both reply false rather than
        // throwing.
        assertTrue(reply("noSuchCommand", "{}").startsWith("false|"));
        assertTrue(reply("showHeader", "{not json").startsWith("false|"));
    }

    @Test
    public void headerMessagesChangeTheHeader() throws Exception {
        openPage("msg");
        HandlerHelper h = HandlerHelper.getInstance();
        JSONObject title = new JSONObject();
        title.put("text", "新标题");
        JSONObject right = new JSONObject();
        right.put("type", "text");
        right.put("text", "分享");
        // The header is driven here by posted messages, not page commands; idle below runs them in
        // order before anything is checked.
        h.sendMessage(true, 0, 127);
        h.sendMessage(true, 0, 125, title);
        // The title object is sent twice, and both the title and the left text are expected to
        // show its text.
        h.sendMessage(true, 0, 129, title);
        h.sendMessage(true, 0, 130, right);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerBar).getVisibility());
        assertEquals("新标题", text(R.id.headerBar_headertext));
        assertEquals("新标题", text(R.id.headerBar_lefttext));
        assertEquals("分享", text(R.id.headerBar_righttext));
        click(R.id.headerBar_righttext);
        assertEquals("true|", event("_header_right_btn_clicked_"));
        // The same right-button object is reused, now as an icon by name; the icon should replace
        // the text while the header bar ends up hidden.
        right.put("type", "icon");
        right.put("iconID", "menu_share");
        h.sendMessage(true, 0, 130, right);
        h.sendMessage(true, 0, 128);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerBar_rightpic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerBar_righttext).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerBar).getVisibility());
        // This message is expected to close the activity.
        h.sendMessage(true, 0, 131);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void message136OpensTheNamedScreen() {
        openPage("msg");
        JSONObject screen = new JSONObject();
        screen.put("class", WebActivity.class.getName());
        screen.put("params", "{\"id\":\"7\"}");
        // The message names an activity class and its params; that class is started with the
        // params string as its data extra, and the current page closes.
        HandlerHelper.getInstance().sendMessage(true, 0, 136, screen);
        idle();
        Intent next = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"id\":\"7\"}", next.getStringExtra("data"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClosesPageAndEndsSessionThroughMain() throws Exception {
        // The backend must be running because logging out ends the session through it.
        BackendServer.start();
        SharedPreferencesHelper.getInstance().put("first_in_app", true);
        SharedPreferencesHelper.getInstance().put("sys_cookie", "SPRING_SECURITY_REMEMBER_ME_COOKIE=m1");
        GlobalDataHelper.getInstance().put("pkMember", "101");
        GlobalDataHelper.getInstance().put("loginStatus", "true");
        // MainActivity is set up and kept alive, since the session is ended through it after the
        // page closes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        openPage("settings");
        assertEquals("true|", reply("userLogout", "{}"));
        assertTrue(activity.isFinishing());
        // The clock is moved on by 1100 so the delayed clean-up runs before the member, login flag
        // and stored cookie are checked.
        idleFor(1100);
        assertEquals("", CommUtil.getString("pkMember"));
        assertTrue(!CommUtil.getStatus("loginStatus"));
        assertEquals("", SharedPreferencesHelper.getInstance().getString("sys_cookie", ""));
        // Main is destroyed first, so the final reply does not depend on it; shellSecure is
        // refused with a fixed message either way.
        main.pause().stop().destroy();
        assertEquals("false|接口弃用", reply("shellSecure", "{}"));
    }

    @Test
    public void linksGoToTheSystemOrTheIdCardScreen() {
        openPage("msg");
        // A true return means the WebView does not load the link itself; this custom scheme is
        // handed to the system as a view intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, "ccbagedlife://open?x=1"));
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ccbagedlife://open?x=1", view.getDataString());
        // This host opens the ID card screen through its own action string instead of loading.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://authenticationforlogin/start"));
        assertEquals("appccbecpmobileocc_authorIDCardInput", nextStarted(activity).getAction());
    }

    @Test
    public void ordinaryLinkIsLoadedOnceByTheClient() {
        openPage("msg");
        // The client returns true and loads the link itself, so the WebView does not load it a
        // second time.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://news.example/a.html"));
        assertEquals("https://news.example/a.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pagesGetNoFileAccessNorPlainScripts() {
        openPage("msg");
        WebSettings settings = webView.getSettings();
        // Pages may not read local files, directly or from file URLs, and mixed content is never
        // allowed.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void pickedContactComesBackToThePage() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openPage("msg");
        // The pending request is put where the activity looks for it, with webId 0 and the event
        // to answer, so the result can be fed straight in without the bridge starting the picker.
        JSONObject req = new JSONObject();
        req.put("webId", 0);
        req.put("eventId", "contact1");
        GlobalDataHelper.getInstance().put("_chooseContact", req);
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5"));
        // Delivered under 123087, the same request code the bridge's contact picker uses.
        shadowOf(activity).callOnActivityResult(123087, Activity.RESULT_OK, picked);
        org.json.JSONObject contact = new org.json.JSONObject(event("contact1").substring(5));
        assertEquals("王芳", contact.getString("name"));
        // The number is stored with spaces; the page gets "13800001111" with them removed.
        assertEquals("13800001111", contact.getJSONArray("phone").getString(0));
    }

    /** The phone's contacts: one person (id 5) with one number. */
    public static class Contacts extends WebTestBase.MediaScanner {
        /**
         * Phone queries get a row only when the selection is exactly the CONTACT_ID=5 clause, so a
         * query for any other contact finds no number; every other query returns the one person
         * row with id 5.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE});
                if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=5").equals(selection))
                    c.addRow(new Object[]{"138 0000 1111", 2});
            } else {
                c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"5", "王芳", 1});
            }
            return c;
        }
    }
}
