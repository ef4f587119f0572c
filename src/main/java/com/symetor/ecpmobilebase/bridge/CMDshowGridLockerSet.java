/*
 * Adds the calling web view's tag as "webId" to the page's JSON and posts that object with message
 * code 109 through HandlerHelper. It answers success at once, and the passed-in data object is
 * changed in place.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 透传js的数据到native（附带webId，消息109），用于手势密码设置。
 *
 */
public class CMDshowGridLockerSet extends BaseCMD{
    public CMDshowGridLockerSet(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        data.put("webId", mWebView.getTag().toString());
        HandlerHelper.getInstance().sendMessage(true, 0, 109, data);
        return mBridge.buildReturn(true,"");
    }
}
