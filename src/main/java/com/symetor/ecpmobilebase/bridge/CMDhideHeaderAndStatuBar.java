/*
 * Puts the hosting screen into immersive mode when a page asks for it, and always answers success.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 隐藏头部导航栏
 */

public class CMDhideHeaderAndStatuBar extends BaseCMD {
    public CMDhideHeaderAndStatuBar(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        // The cast requires the bridge to run inside a WebActivity; any other Activity throws
        // ClassCastException here.
        WebActivity aty = (WebActivity) mContext;
        aty.showImmersive();

        return mBridge.buildReturn(true,"");
    }
}
