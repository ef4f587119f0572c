/*
 * Hosts one web page in a WebView and acts as the native side of its script bridge. init reads the
 * "webData" bundle JSON for the start URL and header setup, then either loads that URL (type 0) or
 * loads the bundled HTML string. Script calls arrive through the MobileWebBridge chrome client and
 * the "client" interface. Header taps, the back key, activity results and permission results
 * become HandlerHelper messages or direct bridge.callJS calls, which report back to the page by
 * event id. This activity and the bridge are handler listeners only between onResume and onPause.
 * Per-request context such as "I_cameraObj", "_chooseContact" or "tel_call" is stored in
 * GlobalDataHelper before a result comes back, and is read from there when it does.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ecp.view.LoadingLayout;
import com.symetor.ecpmobile.ecp.web.MobileWebViewClient;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.IConfig;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilebase.bridge.CMDCCBAccountSJSW01;
import com.symetor.ecpmobilebase.bridge.CMDbarcodeScan;
import com.symetor.ecpmobilebase.bridge.ClientBridge;
import com.symetor.ecpmobilebase.bridge.MobileWebBridge;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HAInstanceState;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.log.DefalutLogger;
import com.symetor.ecpmobilecore.util.BitmapHelper;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.symetor.ecpmobilecore.util.TimeHelper;
import com.symetor.ecpmobilecore.views.AsyncImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Native host for one web page: it configures the WebView from the bundled "webData", and it
 * relays header taps, handler messages, activity results and permission results to the page
 * through the bridge. Fields marked HAFindView and HASetListener are bound by the annotations; the
 * HASetListener ones are routed to onClick by their view id.
 */
@HALayout(layout= R.layout.activity_web)
public class WebActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{


	private static final String TAG  = "WebActivity";
	
	@HAFindView(Id = R.id.headerBar)
	private RelativeLayout headerBar;
	@HAFindView(Id = R.id.headerBar_headertext)
	private TextView headerBar_headertext;
	@HAFindView(Id = R.id.headerBar_leftpic)
	private ImageView headerBar_leftpic;
	@HAFindView(Id = R.id.headerBar_lefttext)
	private TextView headerBar_lefttext;
	/**
	 * headerBar_rightpic and headerBar_righttext both end in the same branch of onClick, which
	 * sends "_header_right_btn_clicked_" to the page.
	 */
	@HASetListener(Id = R.id.headerBar_rightpic)
	private ImageView headerBar_rightpic;
	@HASetListener(Id = R.id.headerBar_righttext)
	private TextView headerBar_righttext;

	@HASetListener(Id = R.id.headerBar_leftclosepic)
	private ImageView mImgLeftClose;
	@HAFindView(Id = R.id.left_close)
	private LinearLayout mLinLeftClose;
	
	/**
	 * The back control's id comes from the com.bigkoo.pickerview resources, and onClick and
	 * onLongClick compare against that same id, so all three places must change together.
	 */
	@HASetListener(Id= com.bigkoo.pickerview.R.id.left)
	private View left;
	
	@HAFindView(Id = R.id.webview)
	private WebView webView;

	/**
	 * Read from the start bundle and kept across instance-state saves; init reads "url",
	 * "showHeader" and "headerConf" from it, and the same object is handed to MobileWebViewClient.
	 */
	@HABundle(name = "webData", type = BundleType.JSONOBJECT)
	@HAInstanceState(name = "webData", type = BundleType.JSONOBJECT)
	private JSONObject webData = new JSONObject();	
	/**
	 * 0 loads url; any other value loads htmlData. The value also picks the back-key behaviour in
	 * onBackPressed and onClick, and whether cookies are saved in onPause.
	 */
	@HABundle(name= "type", type= BundleType.INT)
	private int type = 0;
	@HABundle(name= "html")
	private String htmlData = ""; //html载入时，用于加载内容
	@HAFindView(Id= R.id.container)
	private RelativeLayout container;
	
	/**
	 * Kept so that onPause can save getLastCookie() under "sys_cookie", which the next init
	 * restores.
	 */
	private MobileWebViewClient webViewClient;
	
	/**
	 * The chrome client that also runs callJS. It is added as a handler listener in onResume and
	 * removed in onPause and onDestroy.
	 */
	private MobileWebBridge bridge;
	/**
	 * The start URL; onClick compares webView.getUrl() with it to choose between going back in
	 * history and leaving the activity.
	 */
	private String url;
	
	@Override
	protected void init() {
		// The activity is removed from this global list in onDestroy; "inweb" is cleared in both
		// finish and onDestroy.
		GlobalDataHelper.getInstance().addAty(this);
		GlobalDataHelper.getInstance().put("inweb", "1");
		CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_FCA609));

		left.setOnLongClickListener(this);

		// Names that setRightButton accepts as built-in icons; the key "menu_scan" maps to the
		// home_scan drawable. The map must be filled before any right-button message is handled.
		embed_right_icon.put("menu_collect", R.drawable.menu_collect);
		embed_right_icon.put("menu_find", R.drawable.menu_find);
		embed_right_icon.put("menu_share", R.drawable.menu_share);
		embed_right_icon.put("menu_shoppingstore", R.drawable.menu_shoppingstore);
		embed_right_icon.put("menu_news", R.drawable.menu_news);
		embed_right_icon.put("menu_refresh", R.drawable.menu_refresh);
		embed_right_icon.put("menu_setting", R.drawable.menu_setting);
		embed_right_icon.put("menu_scan", R.drawable.home_scan);

		// Assigning inside the call keeps references to the client and bridge for onPause,
		// onDestroy and calljs4params.
		webView.setWebViewClient(webViewClient = new MobileWebViewClient(webData, this));
		webView.setWebChromeClient(bridge = new MobileWebBridge(this, webView));
		// Exposes ClientBridge to the page's script under the name "client".
		webView.addJavascriptInterface(new ClientBridge(webView),"client");
		webView.setOnLongClickListener(this);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		url = webData.optString("url");
		WebSettings setting  = webView.getSettings();
		// Mixed-content blocking and third-party cookies are applied only on API 21 and above;
		// older devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		setting.setUserAgentString(OkHttpHelper.getUserAgentStr());
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
		setting.setSupportMultipleWindows(true);
		setting.setGeolocationEnabled(true);
		setting.setSavePassword(false);
		setting.setSaveFormData(false);
		setting.setDatabaseEnabled(true);
		setting.setAllowFileAccess(false);
		setting.setAllowUniversalAccessFromFileURLs(false);

		// onPause saves the cookies as one semicolon-joined string. Each piece is set against the
		// host from getDomain(url); for example "a=1; b=2" is stored as "a=1" and " b=2" for that
		// host.
		String cookie = SharedPreferencesHelper.getInstance().getString("sys_cookie","");
		if(!TextUtils.isEmpty(cookie)){
			String[] cookieArray = cookie.split(";");
			for (int i= 0; i< cookieArray.length; i++){
				CookieManager.getInstance().setCookie(getDomain(url), cookieArray[i]);
			}
		}

		// The header is hidden unless "showHeader" is true.
		boolean showHeader = webData.optBoolean("showHeader", false);
		if(showHeader)
			headerBar.setVisibility(View.VISIBLE);
		else
			headerBar.setVisibility(View.GONE);
		JSONObject headerConf = webData.optJSONObject("headerConf");
		if(headerConf!=null){
			String title = headerConf.optString("title");
			setHeaderTitle(title);
			String leftText = headerConf.optString("leftText");
			// onClick reads "app_left_action"; the value "close" makes the back control send a
			// close event instead of a back event, and a missing value is stored as "default".
			GlobalDataHelper.getInstance().put("app_left_action", headerConf.optString("leftActionType", "default"));
			setHeaderLeftButton(null, leftText);
		}

		webView.setTag("0");
		// With a null base URL the HTML string has no page origin for resolving relative links.
		if(type == 0)
			webView.loadUrl(url);
		else
			webView.loadDataWithBaseURL(null, htmlData,"text/html", "utf-8", null);
		DefalutLogger.getInstance().OnInfo("webView Request"+url);
		// handleMessage answers message 100 by calling showLoading; params carries the timeout,
		// style and text for that request.
		JSONObject params = new JSONObject();
		params.put("timeout", 15);
		params.put("style", 1);
		params.put("text", "");
		HandlerHelper.getInstance().sendMessage(true,15,100, params);
		setImmersive();
	}

	/**
	 * On API 21 and above the content is drawn under a transparent status bar, and the header is
	 * grown by the status bar height and padded by the same amount so its controls stay below the
	 * bar. For example, a 48px header with a 24px bar becomes 72px tall with 24px top padding.
	 * Each call adds to the current height again, so init calls it only once.
	 */
	private void setImmersive(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			ViewGroup.LayoutParams linearParams = headerBar.getLayoutParams();
			linearParams.height = linearParams.height + StatusBarUtil.getStatusBarHeight(this);
			headerBar.setLayoutParams(linearParams);
			headerBar.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
		}
		else {
			// Before API 21 only the translucent status flag is set, and the header size is left
			// unchanged.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}


	/**
	 * A null title clears the text, so the previous page's title does not stay visible.
	 */
	public void setHeaderTitle(String title)
	{
		if (title != null)
		{
			headerBar_headertext.setText(title);
		}else{
			headerBar_headertext.setText("");
		}
	}
	
	public void setHeaderVisiable(boolean visiable)
	{
		if (visiable)
		{
			headerBar.setVisibility(View.VISIBLE);
		}else{
			headerBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The close group is always hidden first, so this reverts any earlier setHeaderLeftIcon.
	 */
	public void setHeaderLeftVisiable(boolean visiable){
		mLinLeftClose.setVisibility(View.GONE);
		if(visiable){
			left.setVisibility(View.VISIBLE);
		}else {
			left.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the back control for the close group, whose tap in onClick finishes the activity
	 * directly.
	 */
	public void setHeaderLeftIcon(){
		mLinLeftClose.setVisibility(View.VISIBLE);
		left.setVisibility(View.GONE);
	}
	
	public boolean isHeaderShow()
	{
		return headerBar.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Only an empty leftPic has an effect: it resets the image to back_white. A non-empty leftPic
	 * leaves the current image unchanged.
	 */
	public void setHeaderLeftButton(String leftPic, String leftText)
	{
		if(CommHelper.checkNull(leftPic))
		{
			headerBar_leftpic.setImageResource(R.drawable.back_white);
		}
		
		if(CommHelper.checkNull(leftText))
		{
			headerBar_lefttext.setText("");
		}else{
			headerBar_lefttext.setText(leftText);
		}
	}
	
	/**
	 * Maps the icon names a page may send to local drawables; init fills it.
	 */
	private Map<String,Integer> embed_right_icon = new HashMap<String, Integer>();
	/**
	 * Text wins over the icon. ("menu_share", null) shows the mapped drawable, an http or https
	 * value is loaded asynchronously, and (anything, "Save") shows only the text. When both are
	 * empty, both views are hidden. An icon name that is not in the map shows the image view with
	 * whatever image it already had.
	 */
	public void setRightButton(String rightPic , String rightText)
	{
		if(CommHelper.checkNull(rightText))
		{
			if (CommHelper.checkNull(rightPic))
			{
				headerBar_rightpic.setVisibility(View.GONE);
				headerBar_righttext.setVisibility(View.GONE);
			}else{
				headerBar_rightpic.setVisibility(View.VISIBLE);
				if(rightPic.startsWith("http://")||rightPic.startsWith("https://")){
					AsyncImageLoader.getInstance().loadWithView(rightPic, headerBar_rightpic);
				}else if(embed_right_icon.containsKey(rightPic)){
					headerBar_rightpic.setImageResource(embed_right_icon.get(rightPic));
				}
				headerBar_righttext.setVisibility(View.GONE);
			}
		}else{
			headerBar_rightpic.setVisibility(View.GONE);
			headerBar_righttext.setText(rightText);
			headerBar_righttext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps the page's JSON to the public overload. "text" uses "text". "icon" uses "iconUrl" and
	 * falls back to "iconID" when it is empty. Any other type hides both views, and a null object
	 * changes nothing. The local type hides the field of the same name.
	 */
	private void setRightButton(JSONObject data)
	{
		if(data != null)
		{
			String type = data.optString("type");
			if("text".equals(type))
			{
				setRightButton(null,data.optString("text"));
			}
			else if("icon".equals(type))
			{
				String url = data.optString("iconUrl");
				if(CommHelper.checkNull(url))
					url = data.optString("iconID");
				setRightButton(url, null);
			}else{
				setRightButton(null, null);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the bridge stops listening; both steps run before
		// super.onDestroy.
		GlobalDataHelper.getInstance().clear("inweb");
		if (webView != null) {
			webView.destroy();
		}

		HandlerHelper.getInstance().removeHandleListener(bridge);

		GlobalDataHelper.getInstance().removeAty(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Only URL pages save cookies; HTML loaded from a string has no cookie for the next start.
		if(type == 0) {
			SharedPreferencesHelper.getInstance().put("sys_cookie",webViewClient.getLastCookie());
		}
		if (webView != null) {
			webView.onPause();
		}
		// Removing both listeners here and adding them back in onResume keeps handler messages
		// away from this page while it is not in the foreground.
		HandlerHelper.getInstance().removeHandleListener(this);
		HandlerHelper.getInstance().removeHandleListener(bridge);
		super.onPause();
	}
	
	@Override
	public void finish() {
		GlobalDataHelper.getInstance().clear("inweb");
		super.finish();
	}
	
	@Override
	protected void onResume() {
		HandlerHelper.getInstance().addHandleListener(this);
		HandlerHelper.getInstance().addHandleListener(bridge);

		if (webView != null) {
			webView.onResume();
		}	
		// A loading dialog left open when the activity was paused is closed on return.
		dismissLoading();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// For URL pages the back key only notifies the page with "_header_left_btn_clicked_". The
		// activity stays open unless a later message, such as 131, finishes it.
		if(type == 0)
			HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_callJS4Params, 0 , 0, new String[]{"_header_left_btn_clicked_","1","",""});
		else
			finish();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// Order of checks: HTML pages just finish. A "close" left action sends a close event to
		// the page. With no "lastFinishedUrl" recorded, or one under the fixed home prefix, the
		// page gets the left-button event. Otherwise native history is used.
		if(vId == com.bigkoo.pickerview.R.id.left){
			if (type == 1){//h5 页面
				finish();
			}else {
				if ("close".equals(GlobalDataHelper.getInstance().getString("app_left_action"))){//页面返回按钮的事件类型，如果是close，则关闭页面
					JSONObject data = new JSONObject();
					data.put("creatorID", 0);
					data.put("isTop", true);
					// creatorID 0 and isTop true are passed to the page as the close event's JSON
					// argument.
					HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_callJS4Params, 0, 0, new String[]{"_sys_webview_close_", "1", data.toString(), ""});
				}else{
					if(GlobalDataHelper.getInstance().get("lastFinishedUrl") == null
							|| GlobalDataHelper.getInstance().get("lastFinishedUrl").contains("https://mhealth.portal.example/home/")) {
						HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_callJS4Params, 0 , 0, new String[]{"_header_left_btn_clicked_","1","",""});
					}else{
						if (webView.canGoBack()) {
							// At the start URL, calling super.onBackPressed leaves the activity
							// without going through the overridden onBackPressed, which would only
							// notify the page again.
							if(TextUtils.equals(webView.getUrl(),url)){
								super.onBackPressed();
							}else {
								webView.goBack();
							}
						} else {
							super.onBackPressed();
						}
					}
				}
			}
		}else if(vId == R.id.headerBar_rightpic
		|| vId == R.id.headerBar_righttext){
			HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_callJS4Params, 0 , 0, new String[]{"_header_right_btn_clicked_","1","",""});
			DefalutLogger.getInstance().OnInfo("right");
		}else if (vId == R.id.headerBar_leftclosepic){
			finish();
		}
	}
	
	/**
	 * Always returns 0.
	 */
	public int dismissLoading() {
		LoadingDialog2.getInstance(this).dismiss();
		return 0;
	}

	/**
	 * Any pending message 101 is removed before a new one is queued, so repeated calls restart the
	 * 30000 dismissal delay instead of stacking. Always returns 1.
	 */
	public int showLoading() {
		int count = 1;
		LoadingDialog2.getInstance(this).show();

		HandlerHelper.getInstance().removeMessageWhat(true,101);
		HandlerHelper.getInstance().sendMessage(true, 30000,101);
		return  count;
	}

	public void  showImmersive(){
		setHeaderVisiable(false);
	}

	/**
	 * Uses the first LoadingLayout child of container; returns 0 when there is none.
	 */
	public int getLoadingViewCount() {
		LoadingLayout loading = null;
		for(int i =0;i<container.getChildCount() ;i++)
		{
			if(container.getChildAt(i) instanceof  LoadingLayout)
			{
				loading = (LoadingLayout)container.getChildAt(i);
				break;
			}

		}

		return loading!= null?loading.getCount():0;
	}

	/**
	 * Negative counts are clamped to 0; with no LoadingLayout child the call does nothing.
	 */
	public void setLoadingCount(int count) {
		LoadingLayout loading = null;
		for(int i =0;i<container.getChildCount() ;i++)
		{
			if(container.getChildAt(i) instanceof  LoadingLayout)
			{
				loading = (LoadingLayout)container.getChildAt(i);
				break;
			}
		}
		if(count<0)
			count=0;
		if(loading!= null)
			loading.setCount(count);
	}

	/**
	 * msg.obj must be a String[4]: {event, flag, arg1, arg2}. Only the flag "1" counts as success;
	 * any other value is sent as a failure, and arrays of another length are ignored.
	 */
	private void calljs4params(Message msg) {
		if(msg != null){
			String[] param = (String[])msg.obj;
			if(param != null && param.length == 4){
				if("1".equals(param[1])){
					bridge.callJS(param[0], true, param[2], param[3]);
				}else {
					bridge.callJS(param[0], false, param[2], param[3]);
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		switch (msg.what) {
		case IConfig.H_bridge_noteOne_callJS4Params: {
			calljs4params(msg);
		}
			break;
			case IConfig.H_bridge_callJS4Params: {
				calljs4params(msg);
			}
			break;
			case 100:{
				showLoading();
			}
			break;
			case 101:{
				dismissLoading();
			}
			break;
			case 111:{
				// The negative button finishes the activity; any other button reloads the current
				// page.
				DialogUtil.getInstance(WebActivity.this).showConfirmOrCancel(WebActivity.this,
						"提示", "网络连接失败！", "退出", "重试", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (which == DialogInterface.BUTTON_NEGATIVE) {//退出
									WebActivity.this.finish();
								} else {//重试
									webView.reload();
								}
							}
						});
			}
			break;
			case 125:{
				if(msg != null && msg.obj != null){
					setHeaderTitle(((JSONObject)msg.obj).optString("text"));
				}
			}
			break;
			case 127:{
				setHeaderVisiable(true);
			}
			break;
			case 128:{
				setHeaderVisiable(false);
			}
			break;
			case 129:{
				if(msg != null && msg.obj != null)
				{
					setHeaderLeftButton(null,((JSONObject)msg.obj).optString("text"));
				}

			}
			break;
			case 130:{
				if(msg != null){
					setRightButton((JSONObject)msg.obj);
				}
			}
			break;
			case 131:{
				this.finish();
			}
			break;
			case 135: {
				Toast.makeText(this, this.getResources().getString(R.string.page_not_found),Toast.LENGTH_LONG).show();
				finish();
			}
			break;
			case 136:{
				// Expects {"class", "params"}. The named activity is started with "params" under
				// "data", and this activity finishes. A missing class or key only prints the stack
				// trace, and the page stays open.
				Class<?> aty;
				try {
					JSONObject object = (JSONObject)msg.obj;
					aty = Class.forName(object.getString("class"));
					Bundle bundle = new Bundle();
					bundle.putString("data", object.getString("params"));
					IntentHelper.startIntent2Activity(this, aty, bundle);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(CMDbarcodeScan.parseActivityResult(requestCode, resultCode, intent, this)){

		}else if (requestCode == 123088) {
			// Cancel calls onCancel. Any other result code passes the returned URI, which stays
			// null unless the result is OK and carries data.
			Uri result = null;
			if(resultCode == RESULT_CANCELED){
				if(bridge != null){
					bridge.onCancel();
				}
				return;
			}else{
				if (intent != null && resultCode == RESULT_OK)
				{
					result = intent.getData();
				}

				if(bridge != null){
					bridge.onChooseFileResult(result);
				}
			}
		}else if (requestCode == IConfig.REQUEST_CODE_SHUIIYIN_CAMERRA){
			JSONObject obj = GlobalDataHelper.getInstance().getJSONObject("I_cameraObj");
			if(obj != null){
				if (resultCode == RESULT_OK) {
					String path = obj.optString("path");
					Bitmap bm = null;
					//外部镜头
					if(CommHelper.checkNull(path)){
						Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
						bm = BitmapHelper.addText(bitmap, obj.optString("msg1"), obj.optString("msg2"), Color.WHITE,36);
						path = Environment.getExternalStorageDirectory().getAbsolutePath()
								+ File.separator + "DCIM"
								+ File.separator + "Camera"
								+ File.separator + TimeHelper.getCurrentStamp(7) + ".jpg";
						BitmapHelper.savePic(bm, path, Bitmap.CompressFormat.JPEG);
					}
					//内部镜头
					else{
						try {
							DisplayMetrics metric = new DisplayMetrics();
							this.getWindowManager().getDefaultDisplay().getMetrics(metric);
							// Text size scales with density but never goes below 70: density 1.0
							// gives 48, raised to 70, and density 2.0 gives 96. The colour is
							// white at alpha 0x88.
							float textSize = metric.density*48;
							if(textSize<70)
								textSize = 70;
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							bm = BitmapHelper.addText(bitmap, obj.optString("msg1"), obj.optString("msg2"),0x88FFFFFF,textSize);
							BitmapHelper.savePic(bm, path, Bitmap.CompressFormat.JPEG);
							if(!bm.isRecycled())
								bm.recycle();
						} catch (Throwable e) {
							// On any failure the page still gets the event, marked as failed, with
							// the original path.
							bridge.callJS(obj.optString("eventId"), false, path);
							return;
						}
					}
					bridge.callJS(obj.optString("eventId"), true, path);
				}else {
					bridge.callJS(obj.optString("eventId"), false, "");
				}
			}
		}else if (requestCode == IConfig.REQUEST_CODE_CAMERA){
			JSONObject obj = GlobalDataHelper.getInstance().getJSONObject("I_cameraObj");
			if(obj != null){
				if (resultCode == RESULT_OK) {
					String path = obj.optString("path");
					Bitmap bm = null;
					try {
						// The photo at the preset path is processed by clearBitmap and saved again
						// at JPEG quality 80. Errors are only printed, and success is still
						// reported with the same path.
						bm = BitmapFactory.decodeFile(path);
						if(bm!=null)
						{
							bm = BitmapHelper.clearBitmap(bm);
							BitmapHelper.savePic(bm, path, Bitmap.CompressFormat.JPEG, 80);
							if(!bm.isRecycled())
								bm.recycle();
						}
					} catch (Throwable e) {e.printStackTrace();}
					bridge.callJS(obj.optString("eventId"), true, path);
				} else {
					bridge.callJS(obj.optString("eventId"), false, "");
				}
			}
		}else if (requestCode == IConfig.REQUEST_CODE_PICTURE){

			// The page always receives a JSON array: one resolved path on OK, or "[]" with a
			// failure flag.
			String eventId = GlobalDataHelper.getInstance().getJSONObject("I_AlbumObj").optString("eventId");
			String path = "";
			JSONArray arr = new JSONArray();
			if (resultCode == RESULT_OK) {
				Uri originalUri = intent.getData();
				path = FileHelper.getPath(this, originalUri);
				arr.put(path);
				bridge.callJS(eventId, true, arr.toString());
				return;
			}
			bridge.callJS(eventId, false, arr.toString());

		}else if(requestCode == 123087){
			JSONObject obj = GlobalDataHelper.getInstance().getJSONObject("_chooseContact");
			// The stored request is cleared at once, so a later result cannot reuse it. webId goes
			// in both integer arguments of the noteOne message.
			GlobalDataHelper.getInstance().clear("_chooseContact");
			if(obj != null){
				int webId = obj.optInt("webId");
				String eventId = obj.optString("eventId");
				if (resultCode == RESULT_OK) {
					Uri  contactData =  intent.getData();
					if(contactData==null) {
						HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId,
								new String[]{eventId, "0", "", ""});
					}else{
						JSONObject ret = getContactPhone(contactData);
						HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId,
								new String[]{eventId, "1", ret.toString(), ret.toString()});
					}

				}else{
					HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId,new String[]{eventId, "0", "", ""});
				}
			}
		}else if(requestCode == IConfig.GESTURE_SET_SUCCESS){
			// Success is decided only by whether an intent came back, not by resultCode; the page
			// gets {"success":"true"} or {"success":"false"}.
			JSONObject gestureData = GlobalDataHelper.getInstance().getJSONObject("_gesture_data_");
			GlobalDataHelper.getInstance().clear("_gesture_data_");
			if(gestureData != null){
				int webId = gestureData.optInt("webId");
				String eventId = gestureData.optString("eventId");
				JSONObject object = new JSONObject();
				if(intent==null) {
					object.put("success","false");
					HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId,
							new String[]{eventId, "0", object.toString(), object.toString()});
				}else {
					object.put("success","true");
					HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_bridge_noteOne_callJS4Params, webId, webId,
							new String[]{eventId, "1", object.toString(), object.toString()});
				}
			}
		}
	}
	
	/**
	 * Returns {"name": display name, "phone": [numbers]}, with spaces removed from each number;
	 * for example "12 34" becomes "1234". The phone list stays empty when HAS_PHONE_NUMBER is 0.
	 */
	private JSONObject getContactPhone(Uri contactData)   
	{  
	    Cursor cursor = managedQuery(contactData, null,null, null, null);   
	    cursor.moveToFirst();   
	    // 联系人是否有电话号码
	    int phoneColum = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
	    int phoneNum = cursor.getInt(phoneColum);

		int nameColum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		String name = cursor.getString(nameColum);
		JSONObject object = new JSONObject();
		object.put("name",name);
		com.symetor.ecpmobilecore.json.JSONArray phones = new com.symetor.ecpmobilecore.json.JSONArray();
	    object.put("phone", phones);
	    if (phoneNum > 0) {        
	        // 获得联系人的ID号
	    	int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);     
	        String contactId = cursor.getString(idColumn);  
	        //获得联系人电话的cursor 
	        Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                null,
	                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
	                null, 
	                null);  
	         if (phone.moveToFirst()) { 
	             //遍历所有的电话号码
	        	 while (!phone.isAfterLast()) {
	        		 int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); 
	                 int typeindex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
	                 phone.getInt(typeindex);
	                 String phoneNumber = phone.getString(index);
					phones.put(phoneNumber.replaceAll(" ",""));
	                 phone.moveToNext();
	             }
	         } 
	         if (!phone.isClosed()){
				 phone.close();
			 }
	      } 
		return object;
	 }  

	@Override
	public boolean onLongClick(View v) {
		if(v.getId() == com.bigkoo.pickerview.R.id.left)
		{
			finish();
		}
		return false;
	}

	private  String getDomain(String url){
		String s = url.replace("http://","").replace("https://","");
		if(s.contains("/")){
			return s.substring(0, s.indexOf('/'));
		}else{
			return s;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		// Each branch finishes the action whose request data was stored before permission was
		// asked. The call and scan branches clear their stored key whatever the result.
		if (requestCode == PermissionUtil.CODE_CALL) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				String tel = GlobalDataHelper.getInstance().get("tel_call");
				if (!TextUtils.isEmpty(tel)) {
					CommUtil.callPhone(this, tel);
				}
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示","拨号失败，请允许权限以进行拨号");
			}
			GlobalDataHelper.getInstance().clear("tel_call");
		} else if (requestCode == PermissionUtil.CODE_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				JSONObject obj = GlobalDataHelper.getInstance().getJSONObject("bar_code_obj");
				if (obj != null) {
					CMDbarcodeScan.startScan(this, obj, webView);
				}
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示", "扫描失败，请允许权限以进行扫描");
			}
			GlobalDataHelper.getInstance().clear("bar_code_obj");
		}else if (requestCode == PermissionUtil.CODE_CAMERA_PIC) {
			// This branch checks the current permission state rather than grantResults. On denial
			// the dialog sends the user to settings and finishes the activity.
			if (PermissionUtil.hasCameraAndStorage(this)) {
				HandlerHelper.getInstance().sendMessage(true,0,138);
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示", "拍照失败，请允许权限以拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommUtil.toPermissionSetting(WebActivity.this);
						WebActivity.this.finish();
					}
				});
			}
		}else if (requestCode == PermissionUtil.CODE_STORAGE) {
			if (PermissionUtil.hasStoragePermission(this)) {
				HandlerHelper.getInstance().sendMessage(true,0,139);
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示", "选择照片失败，请允许权限以读取相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommUtil.toPermissionSetting(WebActivity.this);
						WebActivity.this.finish();
					}
				});
			}
		}else if (requestCode == PermissionUtil.CODE_PHONE) {
			if (PermissionUtil.hasPhonePermission(this)) {
				// The stored "ccb_account_sjsw01_data" is passed on as it is and is not cleared
				// here.
				JSONObject data = GlobalDataHelper.getInstance().getJSONObject("ccb_account_sjsw01_data");
				CMDCCBAccountSJSW01.requestCCBAccountSJSW01(data);
			} else {
				DialogUtil.getInstance(this).showConfirmDialog("提示", "使用龙账户需要电话相关的权限，请授予后再操作", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommUtil.toPermissionSetting(WebActivity.this);
						WebActivity.this.finish();
					}
				});
			}
		}
	}
}
