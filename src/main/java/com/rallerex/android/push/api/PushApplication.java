/*
 * Sets up push delivery for the app through one shared instance. It stores the client callback,
 * initializes storage and PushManager, registers a receiver that captures the Huawei and Xiaomi
 * tokens, and registers the push channel that matches the device OS. On Huawei devices it owns a
 * HuaweiApiClient whose connection follows the app's activities, and its connection callbacks
 * request the token and the push state. attachBaseContext separately starts a two-process daemon.
 * The first getInstance call must pass the Application, because the stored context is later cast
 * to Application and used for package names.
 */
package com.rallerex.android.push.api;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.symetor.screen.tool.KeepLiveManager;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.entity.push.TokenResp;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.rallerex.android.push.internal.DaemonReciever;
import com.rallerex.android.push.internal.DaemonService;
import com.rallerex.android.push.internal.PersistentReciever;
import com.rallerex.android.push.internal.PushService;
import com.rallerex.android.push.util.Utility;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.UserConnectUtil;
import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.litepalpush.LitePalApplication;

public class PushApplication implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener{

	/**
	 * getInstance creates this lazily. The first context passed is kept for the life of the
	 * process, and contexts passed later are ignored.
	 */
	private static PushApplication instance = null;

	//初始化时设置的回调客户端接口
	private PushCallBack callBack;

	/**
	 * init sets this, and it is static so other code can reach it without the instance.
	 */
	public static Intent intent;

	/**
	 * Counts activities created minus activities destroyed since the Huawei lifecycle callbacks
	 * were registered; the count decides when the client connects and disconnects.
	 */
	private int activityCount = 0;

	//华为token请求的客户端
	private HuaweiApiClient client;
	//华为token请求的的指定Activity
	private Activity initActivity;

	/**
	 * Both tokens stay empty until InitReceiver gets the matching token broadcast.
	 */
	private String miToken = "";
	private String huaweiToken = "";

	public HuaweiApiClient getClient() {
		return client;
	}

	public PushCallBack getCallBack() {
		return callBack;
	}

	public String getMiToken() {
		return miToken;
	}

	public String getHuaweiToken() {
		return huaweiToken;
	}

	public static PushApplication getInstance(Context context){
		if (instance == null){
			instance = new PushApplication(context);
		}
		return instance;
	}

	private PushApplication(Context context){
		this.context = context;
	}

	public void init(Intent intent, PushCallBack callBack){
		// The callback is stored before anything starts, because HuaweiPushReceiver and
		// onConnectionFailed read it as soon as messages or connection results arrive.
		this.callBack = callBack;
		PushApplication.intent = intent;

		LitePalApplication.initialize(context);
		PushManager.getInstance(context).init(callBack);

		try {
			// A failure here is only printed, so the rest of the setup still runs.
			KeepLiveManager.getInstance(context).startJobScheduler();
		}catch (Exception e){
			e.printStackTrace();
		}

		// The receiver is registered before the push channels start, so a token broadcast sent
		// during registration is not missed.
		InitReceiver receiver = new InitReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rallerex.android.push.action.ACTION_HUAWEI_TOKEN");
		filter.addAction("com.rallerex.android.push.action.ACTION_XIAOMI_TOKEN");
		// The RECEIVER_NOT_EXPORTED flag exists from API 33; with it, other apps cannot deliver
		// these actions to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}

		String os = Utility.getOsType();

		//初始化小米和华为的push
		initHwAndXiaoMi(os);

		//确保userConnect有效
		if(UserConnectUtil.getUserConnect(DeviceUUID.getMyUUID(context)))
			PushManager.getInstance(context).startWork(context, DeviceUUID.getMyUUID(context), PushManager.getEndpoint());

	}

	private void initHwAndXiaoMi(String os){

		// Only the exact strings XIAOMI and HUAWEI select a channel; any other OS type registers
		// nothing here.
		if("XIAOMI".equals(os)){
			String appID = Utility.getMetaDataString(context, "com.mi.push.appid");
			String appKey = Utility.getMetaDataString(context, "com.mi.push.appkey");

			// Registration happens only when both values are present. An empty appID is reported
			// first, even if appKey is also missing.
			if(TextUtils.isEmpty(appID)){
				Log.e("LitePalBase", "init: mi appId is empty");
			}else if(TextUtils.isEmpty(appKey)){
				Log.e("LitePalBase", "init: mi appKey is empty");
			}else{
				MiPushClient.registerPush(context, appID, appKey);
			}
		}
		if("HUAWEI".equals(os)) {
			//Huawei HMS初始化
			client = new HuaweiApiClient.Builder(context)
					.addApi(HuaweiPush.PUSH_API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();

			((Application)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle bundle) {
					activityCount++;
					// Connects using the activity just created whenever the client is not
					// connected, and remembers that activity for later reconnects.
					if(activityCount > 0 && !client.isConnected()){
						initActivity = activity;
						client.connect(initActivity);
					}
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					activityCount--;
					// Disconnects only when the last counted activity is destroyed.
					if(activityCount == 0 && client.isConnected()){
						client.disconnect();
					}
				}
			});

		}

	}

	class InitReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			String act = intent.getAction();
			if("com.rallerex.android.push.action.ACTION_HUAWEI_TOKEN".equals(act)){
				// getStringExtra gives null if the extra is missing, which replaces the empty
				// default.
				huaweiToken = intent.getStringExtra("KEY_TOKEN");
			}else if("com.rallerex.android.push.action.ACTION_XIAOMI_TOKEN".equals(act)){
				miToken = intent.getStringExtra("KEY_TOKEN");
			}
		}
	}

	private DaemonClient mDaemonClient;
	private Context context;

	public void attachBaseContext(Context base){
		String osType = Utility.getOsType();

		// 小米设备在 API 23 以上不启用守护进程
		if(!((Build.VERSION.SDK_INT > 23) && !TextUtils.isEmpty(osType) && "XIAOMI".equals(osType))) {
			mDaemonClient = new DaemonClient(createDaemonConfigurations());
			// The configuration reads the stored context for package names, so getInstance must
			// have run before attachBaseContext.
			mDaemonClient.onAttachBaseContext(base);
		}
	}

	private DaemonConfigurations createDaemonConfigurations(){
		// The persistent process ":push" pairs PushService with PersistentReciever, and the
		// assistant process ":daemon" pairs DaemonService with DaemonReciever; each class is named
		// by its canonical name.
		DaemonConfigurations.DaemonConfiguration persistentConfiguration = new DaemonConfigurations.DaemonConfiguration(
				context.getPackageName() + ":push",
				PushService.class.getCanonicalName(),
				PersistentReciever.class.getCanonicalName());

		DaemonConfigurations.DaemonConfiguration daemonAssistantConfiguration = new DaemonConfigurations.DaemonConfiguration(
				context.getPackageName() + ":daemon",
				DaemonService.class.getCanonicalName(),
				DaemonReciever.class.getCanonicalName());

		DaemonConfigurations.DaemonListener listener = new MyDaemonListener();

		return new DaemonConfigurations(persistentConfiguration, daemonAssistantConfiguration, listener);
	}

	/**
	 * Every listener method is empty, so daemon start and death events are ignored.
	 */
	class MyDaemonListener implements DaemonConfigurations.DaemonListener{
		@Override
		public void onPersistentStart(Context context) {

		}

		@Override
		public void onDaemonAssistantStart(Context context) {

		}

		@Override
		public void onWatchDaemonDaed() {

		}
	}

	@Override
	public void onConnected() {
		Log.i("LitePalBase", "HuaweiApiClient 连接成功");
		// The token is requested before the push state, and both need a connected client, which is
		// the case inside this callback.
		getTokenAsyn();    //异步方式获取push token
		getPushStatus();   //获取push状态
	}

	@Override
	public void onConnectionSuspended(int i) {

		// Reconnects only while an activity is alive, reusing the last activity stored by the
		// lifecycle callbacks.
		if (activityCount > 0) {
			client.connect(initActivity);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		String errorString = HuaWeiConnectErrCode.getError(connectionResult.getErrorCode());

		// A code that HuaWeiConnectErrCode maps to a message is forwarded to the callback; a code
		// with no mapping only gets a log line.
		if(!errorString.isEmpty()){
			callBack.initStatus(connectionResult.getErrorCode(), errorString);
		}else{
			Log.e("LitePalBase", "onConnectionFailed: " + errorString);
		}
	}

	/**
	 * 获取push状态，这个状态表征着能否正常收到push消息
	 */
	private void getPushStatus() {
		// When the client is disconnected, this reconnects instead, and a successful connection
		// calls onConnected, which asks for the state again.
		if (!client.isConnected()) {
			client.connect(initActivity);
		} else {
			// The state query runs on its own thread, and its return value is not read here.
			new Thread() {
				@Override
				public void run() {
					HuaweiPush.HuaweiPushApi.getPushState(client);
				}
			}.start();
		}

	}

	/**
	 * 异步方式获取push token
	 */
	public void getTokenAsyn() {
		if (!client.isConnected()) {
			Log.i("LitePalBase", "获取token失败，原因：HuaweiApiClient未连接");
			client.connect(initActivity);
		} else {
			// The value held in huaweiToken comes from the ACTION_HUAWEI_TOKEN broadcast that
			// HuaweiPushReceiver.onToken sends, not from this result.
			com.huawei.hms.support.api.client.PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
			tokenResult.setResultCallback(new ResultCallback<TokenResult>(){
				@Override
				public void onResult(TokenResult tokenResult) {
					TokenResp tokenResp = tokenResult.getTokenRes();
					tokenResp.getRetCode();
					tokenResp.getToken();
				}
			});
		}
	}
}
