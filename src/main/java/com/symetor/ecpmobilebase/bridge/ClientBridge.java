/*
 * Placeholder with no state; the constructor ignores its WebView.
 */
package com.symetor.ecpmobilebase.bridge;

import android.webkit.WebView;

/**
 * 注册为页面的 "client" 对象。页面命令经由 WebBridge.onJsPrompt 执行，此对象不带方法。
 */
public class ClientBridge {

	public ClientBridge(WebView webView) {
	}
}
