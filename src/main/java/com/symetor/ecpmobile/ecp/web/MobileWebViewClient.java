/*
 * A WebViewClient that serves cacheable http resources and local files through CCBUrlCache, sends
 * custom-scheme and login-authentication links to other activities, and reports page load results
 * through HandlerHelper messages. webParams gives eventID and creatorID. onPageStarted clears
 * loadFail, onReceivedError and onReceivedSslError set it, and onPageFinished reads it to choose
 * the message it sends. lastUrl and lastCookie, set while loading, let getLastCookie return a
 * login cookie, saving it under "sys_cookie".
 */
package com.symetor.ecpmobile.ecp.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symetor.ecpmobile.ecp.utils.CCBUrlCache;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;

public class MobileWebViewClient extends WebViewClient {
    /**
     * 页面参数
     */
    private JSONObject webParams;
    /**
     * 页面来源 event id
     */
    private String eventId = "";
    /**
     * 请求ID，接收到加载完毕事件后，通知此ID
     */
    private int creatorId = -1;
    /**
     * 最后保存的cookie
     */
    private String lastCookie = "";

    /**
     * 最后访问地址
     */
    private String lastUrl = "";

    /**
     * 页面是否加载失败
     */
    private boolean loadFail;
    /**
     * 上下文
     */
    protected Context context;


    /**
     * A null webParams becomes an empty object, so eventId is read with optString and creatorId
     * defaults to -1, which means there is no creator to notify.
     */
    public MobileWebViewClient(JSONObject webParams, Context context) {
        this.context = context;
        if (webParams == null) {
            this.webParams = new JSONObject();
        } else {
            this.webParams = webParams;
        }
        this.eventId = this.webParams.optString("eventID");
        this.creatorId = this.webParams.optInt("creatorID", -1);
    }


    /**
     * 获取最后的cookie(用户登录)
     */
    public String getLastCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        String tmp = cookieManager.getCookie(lastUrl);
        // Only a cookie string containing SPRING_SECURITY_REMEMBER_ME_COOKIE is saved. Otherwise
        // the method returns lastCookie, or the saved "sys_cookie" value when lastCookie is empty,
        // which may itself be empty.
        if (tmp != null && tmp.indexOf("SPRING_SECURITY_REMEMBER_ME_COOKIE") >= 0) {
            SharedPreferencesHelper.getInstance().put("sys_cookie", tmp);
            lastCookie = tmp;
        } else if (TextUtils.isEmpty(lastCookie)) {
            tmp = SharedPreferencesHelper.getInstance().getString("sys_cookie", "");
        } else {
            tmp = lastCookie;
        }
        return tmp;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * 是否为可缓存的资源类文件：以http://开头，地址结尾为".jpg"等格式
     */
    public boolean cacheable(String url) {
        return url.startsWith("http://") && (url.endsWith(".html") || url.endsWith(".css") || url.endsWith(".js")
                || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".ico")
                || url.endsWith(".gif") || url.endsWith(".doc") || url.endsWith(".bmp") || url.endsWith(".svg")
                || url.endsWith(".txt") || url.endsWith(".woff") || url.endsWith(".ttf") || url.endsWith(".eot")
                || url.endsWith(".zip"));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse rtn = null;
        // The URL is recorded before the "shell" prefix is removed, so getLastCookie looks up the
        // raw URL.
        lastUrl = url;

        if (url.startsWith("shell")) {
            // substring(5) removes exactly the five characters of "shell".
            url = url.substring(5);
        }

        // Returning null for a URL with a query string lets the WebView load it normally instead
        // of from CCBUrlCache.
        if (url.startsWith("http://") && cacheable(url)) {
            // 带参数的文件请求。
            if (url.contains("?")) {
                return rtn;
            }
            rtn = CCBUrlCache.getInstance().getStreamByUrlText(url);
        }
        if (url.startsWith("file://")) {// 本地文件
            // 带参数的文件请求。
            if (url.contains("?")) {
                return rtn;
            }
            rtn = CCBUrlCache.getInstance().getStreamByFile(url);
        }

        return rtn;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url;
        // Before Lollipop the request object is not used and the view's current URL is taken
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            url = request.getUrl().toString();
        } else {
            url = view.getUrl();
        }
        return shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        // Links with the ccbagedlife scheme, in any letter case, open as a VIEW intent instead of
        // loading in the WebView.
        if (uri != null && "ccbagedlife".equalsIgnoreCase(uri.getScheme())) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("http://authenticationforlogin")) {// 身份认证前，输入身份证信息
            IntentHelper.startIntent2Activity(context, "appccbecpmobileocc_authorIDCardInput");
            return true;
        } else {
            // Any other URL is loaded into the same view, and true is returned either way.
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = request.getUrl();
            if (uri != null && "ccbagedlife".equalsIgnoreCase(uri.getScheme())) {
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                context.startActivity(intent);
                return true;
            } else if (uri.toString().startsWith("http://authenticationforlogin")) {// 身份认证前，输入身份证信息
                IntentHelper.startIntent2Activity(context, "appccbecpmobileocc_authorIDCardInput");
                return true;
            }
        }

        // On Lollipop and later, URLs not matched above fall back to the default WebViewClient
        // handling.
        return super.shouldOverrideUrlLoading(view, request);
    }




    @Override

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Pages whose view tag is "0" have their body cleared after an error; getTag() must be
        // non-null here.
        if (view.getTag().equals("0")) {
            view.loadUrl("javascript:document.body.innerHTML=\"\"");
        }
        view.stopLoading();

        loadFail = true;
    }

    @Override

    public void onPageFinished(WebView view, String url) {
        // Every finished URL is stored under "lastFinishedUrl" in GlobalDataHelper.
        GlobalDataHelper.getInstance().put("lastFinishedUrl", url);
        if (url.contains("login")) {
            lastCookie = CookieManager.getInstance().getCookie(url);
        }
        HandlerHelper.getInstance().sendMessage(true, 0, 101);
        // A URL ending in "404" sends message 135 and no load-complete notice.
        if (url.endsWith("404")) {
            HandlerHelper.getInstance().sendMessage(true, 0, 135);
        } else {
            // 通知加载完成
            if (creatorId >= 0) {
                // When there is a creator, message H_bridge_noteOne_callJS4Params carries the event id and a loadSuccess
                // flag.
                JSONObject obj = new JSONObject();
                // loadFail is not reset on this path; onPageStarted clears it before the next
                // load.
                if (loadFail) {
                    obj.put("loadSuccess", false);
                } else {
                    obj.put("loadSuccess", true);
                }
                HandlerHelper
                        .getInstance()
                        .sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, creatorId, creatorId,
                                new String[]{eventId, "1", obj.toString(), ""});
            } else {
                // Without a creator, a failed load sends message 111 once and clears the flag;
                // message 119 is then sent after a 2000 ms delay, whether or not the load failed.
                if (loadFail) {
                    loadFail = false;
                    HandlerHelper.getInstance().sendMessage(true, 0, 111);
                }
                HandlerHelper.getInstance().sendMessage(true, 2000, 119, 0, 0);
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 证书错误时取消加载
        super.onReceivedSslError(view, handler, error);
        // The flag makes the next onPageFinished report the load as failed.
        loadFail = true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clears any failure left from the previous page, so each load is judged on its own
        // errors.
        loadFail = false;
        if (creatorId == -1) {
        }
    }
}
