/*
 * Bridge command that tags the request with the page's webId and hands it over through
 * HandlerHelper under IConfig.H_TAKE_MORE_PIC. It replies success at once, without waiting for any
 * pictures.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDtakePics extends BaseCMD {
	public CMDtakePics(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		jsonobject.put("webId", mWebView.getTag().toString());// 将来接收消息时，识别是哪个页面
		HandlerHelper.getInstance().sendMessage(true, 0,
				IConfig.H_TAKE_MORE_PIC, jsonobject);
		return mBridge.buildReturn(true, "");
	}

}
