/*
 * Turns page prompt() calls into native commands. onJsPrompt passes the message and the default
 * value to exec, which finds or reflectively builds the matching BaseCMD, parses the arguments and
 * confirms the prompt with the command's reply. Commands are cached per bridge, so each command
 * class is built once, with this bridge's activity and WebView. As a HandlerHelper listener, the
 * bridge also reacts to app-wide messages by adding gesture-password panels or opening the photo
 * picker. Subclasses decide the text format of replies and of JS callbacks.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.view.WoDeSafeViewOperation;
import com.symetor.ecpmobile.ecp.view.WoDeSafeViewSetting;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.log.DefalutLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面与原生之间的桥。
 * 页面以 prompt(命令名, JSON参数文本) 调用原生命令：命令名即类名 "CMD" + 命令名（区分大小写，本包内），
 * 参数为空时视为 {}。doWork 的返回值作为 prompt 的返回值交给页面；
 * 未知命令或执行出错时返回 {"result":"<原因>","success":false}。
 * 之后的事件经 callJS 以 PJF.shellNotify(eventId, {...}) 通知页面。
 */
public abstract class WebBridge extends WebChromeClient implements HandlerHelper.HandlerListener {

	/**
	 * Fully qualified class-name prefix; for example, a prompt named chooseContact resolves to
	 * com.symetor.ecpmobilebase.bridge.CMDchooseContact.
	 */
	private static final String CMD_PREFIX = WebBridge.class.getPackage().getName() + ".CMD";

	protected Activity mContext;
	protected WebView mWebView;
	/** 每个命令名一个实例：命令可能在构造时注册消息监听 */
	private Map<String, BaseCMD> cmds = new HashMap<String, BaseCMD>();

	public WebBridge(Activity context, WebView webView) {
		this.mContext = context;
		this.mWebView = webView;
	}

	public abstract String callJS(String eventId, boolean execOk, String data);

	public abstract String callJS(String eventId, boolean execOk, String data, String serversData);

	public abstract String callJsForDNS(boolean execOk, String data);

	public abstract String buildReturn(boolean isOK, String obj);

	/**
	 * Returning true tells the WebView that the prompt is handled, so no prompt dialog appears.
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		result.confirm(exec(message, defaultValue));
		return true;
	}

	/**
	 * 执行页面命令
	 * @param name 命令名（不含CMD前缀）
	 * @param args JSON参数文本
	 */
	private String exec(String name, String args) {
		BaseCMD cmd;
		try {
			// Any failure to find, cast or construct the class is reported to the page as an
			// unknown command. That covers a missing class, a class that is not a BaseCMD, or one
			// with no matching public constructor.
			cmd = getCMD(name);
		} catch (Throwable e) {
			DefalutLogger.getInstance().OnError("unknown command:" + name);
			return buildReturn(false, "unknown command:" + name);
		}
		try {
			// Malformed JSON throws into the catch below, so the page gets the exception text
			// rather than the app failing.
			JSONObject data = (args == null || args.trim().length() == 0) ? new JSONObject() : new JSONObject(args);
			return cmd.doWork(data);
		} catch (Throwable e) {
			DefalutLogger.getInstance().OnError(name + " failed:" + e);
			return buildReturn(false, e.toString());
		}
	}

	private BaseCMD getCMD(String name) throws Exception {
		// The cache is keyed by the raw name, so names that differ only in case become separate
		// entries and separate class lookups.
		BaseCMD cmd = cmds.get(name);
		if (cmd == null) {
			Class<? extends BaseCMD> c = Class.forName(CMD_PREFIX + name).asSubclass(BaseCMD.class);
			cmd = c.getConstructor(Activity.class, WebView.class, WebBridge.class)
					.newInstance(mContext, mWebView, this);
			cmds.put(name, cmd);
		}
		return cmd;
	}

	@Override
	public void handleMessage(Message msg, boolean bIsObserver) {
		// 109: 手势密码设置面板；108: 手势密码验证面板（验证模式2），盖在页面之上
		if (msg.what == 108 || msg.what == 109) {
			// The parent must be a ViewGroup; the panel is added to it at full width and height.
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			String userName = CommUtil.getString("usrId");
			WoDeSafeViewOperation operation = new WoDeSafeViewOperation(mContext, parent, userName);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			if (msg.what == 109) {
				parent.addView(operation, lp);
			} else {
				parent.addView(new WoDeSafeViewSetting(mContext, parent, 2, userName, operation), lp);
			}
		} else if (msg.what == IConfig.H_TAKE_MORE_PIC) {
			// takePics：参数留作 I_AlbumObj，打开相册选图；WebActivity 在请求码236的结果里把图片路径回传页面
			GlobalDataHelper.getInstance().put(IConfig.p_AlbumObj, msg.obj);
			mContext.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IConfig.REQUEST_CODE_PICTURE);
		}
	}
}
