/*
 * Bridge command that switches the header's left icon through WebActivity.setHeaderLeftIcon,
 * ignoring the request JSON, and replies with an empty success result.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDshowHeaderLeftCloseBtn extends BaseCMD {
	public CMDshowHeaderLeftCloseBtn(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}
	@Override
	public String doWork(JSONObject jsonobject) {
		((WebActivity) mContext).setHeaderLeftIcon();
		return mBridge.buildReturn(true, "");
	}
}
