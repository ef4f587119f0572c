/*
 * Base for page commands. WebBridge creates each subclass by reflection through this
 * three-argument constructor, so every subclass must declare a public constructor with exactly
 * these parameters. The string that doWork returns goes straight back to the page.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 页面命令基类：页面调用 "CMD" + 命令名 的子类，由 WebBridge 按名字构建并执行 doWork。
 */
public abstract class BaseCMD {

	/** 承载页面的Activity */
	protected Activity mContext;
	/** 发起命令的WebView，tag为页面的webId */
	protected WebView mWebView;
	/** 所属的桥，用于 buildReturn / callJS */
	protected WebBridge mBridge;

	public BaseCMD(Activity context, WebView webView, WebBridge bridge) {
		this.mContext = context;
		this.mWebView = webView;
		this.mBridge = bridge;
	}

	/**
	 * 执行命令
	 * @param data 页面传入的参数
	 * @return 同步返回给页面的结果，由 mBridge.buildReturn 构建
	 */
	public abstract String doWork(JSONObject data);
}
