/*
 * Starts the system contact picker and stores the page's arguments, tagged with its webId, under a
 * global key so that the result handler can find the caller later. The page gets an immediate
 * success reply, not the contact.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 选择联系人：页面参数（eventId，附带webId）存为 _chooseContact，打开通讯录选择（请求码123087），
 * WebActivity 收到结果后把联系人姓名和电话回传页面。
 */
public class CMDchooseContact extends BaseCMD {
	public CMDchooseContact(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		// The WebView's tag must be set; a null tag throws here, and WebBridge.exec turns that
		// into a failure reply.
		jsonobject.put("webId", mWebView.getTag().toString());
		GlobalDataHelper.getInstance().put("_chooseContact", jsonobject);
		mContext.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 123087);
		return mBridge.buildReturn(true, "");
	}

}
