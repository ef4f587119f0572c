/*
 * Bridge command that ignores the request JSON, does nothing else and replies success with the
 * string "0" as its result.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDshowLoading extends BaseCMD {

	public CMDshowLoading(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}
	
	@Override
	public String doWork(JSONObject jsonobject) {
		int style = 0;
		return mBridge.buildReturn(true, style + "");
	}

}
