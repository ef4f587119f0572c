/*
 * Bridge command that makes the WebActivity header visible, ignores the request JSON and replies
 * with an empty success result.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDshowHeader extends BaseCMD {
	public CMDshowHeader(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		((WebActivity) mContext).setHeaderVisiable(true);
		return mBridge.buildReturn(true, "");
	}

}
