/*
 * Bridge command that closes the current activity and then sends a logout request through
 * HandlerHelper that carries a callback, while the page gets success at once. A success callback
 * clears all GlobalDataHelper data; a failure shows a short toast.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.view.CCBCallBack2;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDuserLogout extends BaseCMD {

	public CMDuserLogout(Activity context, WebView webView, WebBridge bridge) {
		super(context, webView, bridge);
	}

	@Override
	public String doWork(JSONObject jsonobject) {
		logout();
		return mBridge.buildReturn(true, "");
	}

	private CCBCallBack2 callBack = new CCBCallBack2() {

		@Override
		public void onSucceed() {
			onLogoutSucceed();
		}

		@Override
		public void onFailed() {
			onLogoutFailed();
		}
		
	};

	private void logout() {
		// The activity is finished before the message is sent, so the page closes whatever the
		// logout outcome.
		mContext.finish();
		HandlerHelper.getInstance().sendMessage(true, 1000,
				137, callBack);
	}

	private void onLogoutSucceed() {
		GlobalDataHelper.getInstance().clearAll();
	}

	private void onLogoutFailed() {
		
		Toast.makeText(mContext, "退出失败", Toast.LENGTH_SHORT).show();
	}

}
