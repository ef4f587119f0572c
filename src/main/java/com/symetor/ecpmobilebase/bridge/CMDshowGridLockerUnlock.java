/*
 * Adds the calling web view's tag as "webId" to the page's JSON and posts it with message code 108
 * through HandlerHelper, answering success at once. Unlike the WeChat and fingerprint commands,
 * the tag is kept as text, not parsed to an int.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 透传js的数据到native（附带webId，消息108），用于手势密码解锁。
 *
 */
public class CMDshowGridLockerUnlock extends BaseCMD{
    public CMDshowGridLockerUnlock(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        data.put("webId", mWebView.getTag().toString());
        HandlerHelper.getInstance().sendMessage(true, 0, 108, data);
        return mBridge.buildReturn(true,"");

    }
}
