/*
 * doWork ignores its input and always builds a failed result carrying a fixed notice text; nothing
 * else happens.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 容器发起安全验证
 * 接口废弃
 */
public class CMDshellSecure extends BaseCMD{

    public CMDshellSecure(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        return mBridge.buildReturn(false ,"接口弃用");
    }

}
