/*
 * Registers the current member with the push service when a page asks, using CommUtil's "pkMember"
 * value as the user key, and always answers success.
 */
package com.symetor.ecpmobilebase.bridge;

import android.Manifest;
import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.rallerex.android.push.api.PushManager;

/**
 * 请求PUSH推送注册
 */
public class CMDregistMdmPush extends BaseCMD {

    public CMDregistMdmPush(Activity context,WebView webView,WebBridge bridge){
        super(context,webView,bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        Log.i("CMDregistMdmPush","请求注册:"+CommUtil.getString("pkMember"));
        // Without READ_PHONE_STATE the registration is skipped, yet the page still receives
        // success.
        if (PermissionUtil.hasPermission(mContext, new String[]{Manifest.permission.READ_PHONE_STATE})) {
            PushManager.getInstance(mContext).registUser(CommUtil.getString("pkMember"));
        }
        return mBridge.buildReturn(true, "");
    }
}
