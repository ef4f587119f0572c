/*
 * Static helpers for the push SDK: vendor detection, notification channel setup, manifest
 * meta-data reads, network classification, starting PushService and clearing binding preferences.
 * checkAndroidManifest checks that the host app's manifest requests the listed permissions,
 * declares the receivers for three actions, and exports and enables PushService. Each check stops
 * at its first failure. tryUnbind reads a binding flag stored under the MD5 of a package name and,
 * when it is set, unbind clears the two preference entries for that app key.
 */
package com.rallerex.android.push.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.rallerex.android.push.api.PushSettings;
import com.rallerex.android.push.internal.PushService;
import com.rallerex.push.tool.PrefsUtil;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.List;

public class Utility {

	private static final String TAG = "Utility";
	/**
	 * Each name must appear in the app's requestedPermissions; only the declaration is checked,
	 * not whether it was granted.
	 */
	private static final String[] permissions = { Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
			Manifest.permission.WRITE_SETTINGS, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.DISABLE_KEYGUARD,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE };

	/**
	 * Falls back to BRAND when MANUFACTURER is empty. Any value containing HUAWEI or XIAOMI in any
	 * case becomes that word; otherwise the upper-cased value is returned, e.g. "Xiaomi Inc."
	 * gives "XIAOMI".
	 */
	public static String getOsType() {
		String osType = Build.MANUFACTURER;
		if (TextUtils.isEmpty(osType)) {
			osType = Build.BRAND;
		}
		if (osType.toUpperCase().contains("HUAWEI")) {
			osType = "HUAWEI";
		}
		if (osType.toUpperCase().contains("XIAOMI")) {
			osType = "XIAOMI";
		}
		return osType.toUpperCase();
	}

	/**
	 * On Android O and later it first creates a silent channel whose id is the package name,
	 * because a notification without a valid channel is not shown there.
	 */
	public static Notification getDefaultNotification(Context context) {
		NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Utility.setNotificationChannel(context.getPackageName(), context, mManager, false);
			builder.setChannelId(context.getPackageName());// 设置适配对象
		}
		return builder.build();
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void setNotificationChannel(String notificationID, Context context, NotificationManager mManager,boolean vibr ) {
		CharSequence channelName = context.getPackageName()+"_push";
		String channelDescription = context.getPackageName()+"_push";
		if(!vibr) {
			channelName = channelName + "_init";
			channelDescription = channelDescription + "_init";
		}
		int importance = vibr ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_NONE;
		NotificationChannel mChannel = new NotificationChannel(notificationID, channelName, importance );
		mChannel.setDescription( channelDescription);// 该通道是消息通道 渠道说明
		mChannel.enableLights(vibr);// 开启指示灯是否显示
		if(vibr )
			mChannel.setLightColor(Color.RED);// 通道指示灯的颜色
		if(!vibr )
			mChannel.setSound(Uri.EMPTY, Notification.AUDIO_ATTRIBUTES_DEFAULT);// 空声音，默认 AudioAttributes
		mChannel.enableVibration( vibr );
		mManager.createNotificationChannel(mChannel);
	}

	/**
	 * Reads the hidden system property through reflection; the receiver passed to invoke is
	 * ignored since get is static. "EmotionUI_9.1.0" yields 9. A missing property, another prefix
	 * or a reflection failure yields 0.
	 */
	public static int getEMUI() {

		String systemProperties = null;

		try {

			Class<?> cl = Class.forName("android.os.SystemProperties");
			Method m = cl.getDeclaredMethod("get", String.class);
			systemProperties = (String) m.invoke(cl, "ro.build.version.emui");// 华为标识。

		} catch (Exception e) {

			e.printStackTrace();

		}
		int sysVer=0;
		if (systemProperties != null && systemProperties.startsWith("EmotionUI_")) {
			String version = systemProperties.substring("EmotionUI_".length());

			String[] vers = version.split("\\.");
			if (vers.length > 0) {
				sysVer = Integer.parseInt(vers[0]);
			}

		}

		return sysVer;

	}

	/**
	 * Returns null when the package is not installed; signatures are requested with the info.
	 */
	public static PackageInfo getPackageInfo(Context ctx, String packageName) {
		PackageInfo info = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * True only when the package exists and carries FLAG_SYSTEM.
	 */
	public static boolean isSystemApp(Context ctx, String packageName) {
		boolean isSysApp = false;
		try {
			PackageManager mPackageManager = ctx.getPackageManager();
			ApplicationInfo mAppInfo;
			mAppInfo = mPackageManager.getApplicationInfo(packageName, 0);
			isSysApp = (mAppInfo != null && (mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSysApp;
	}

	public static int getVersionCode(Context ctx, String pkg) {
		PackageInfo info = getPackageInfo(ctx, pkg);
		return info != null ? info.versionCode : 0;
	}

	/**
	 * FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach apps that are in the stopped state.
	 */
	public static Intent createMethodIntent(String action) {
		Intent methodIntent = new Intent(action);
		methodIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		return methodIntent;
	}

	/**
	 * Returns null for a null context, an unknown package, no meta-data bundle, or a key that is
	 * absent or not a string.
	 */
	public static String getMetaDataString(Context ctx, String packageName, String pmetaKey) {
		String value = null;
		if (ctx == null) {
			Log.e(TAG, ">> getMetaData() context is null!");
		} else {
			ApplicationInfo metaData = null;
			try {
				metaData = ctx.getPackageManager().getApplicationInfo(packageName,
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "--- " + packageName + " GetMetaData Exception:\r\n", e);
			}
			if (metaData != null && metaData.metaData != null)
				value = metaData.metaData.getString(pmetaKey);
		}

		return value;
	}

	//解决 float类型数字科学计数法问题
	public static String getMetaDataFloat(Context ctx, String pmetaKey) {
		String value = null;
		if (ctx == null) {
			Log.e(TAG, ">> getMetaData() context is null!");
		} else {
			ApplicationInfo metaData = null;
			try {
				metaData  = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (metaData != null && metaData.metaData != null) {
				float version = metaData.metaData.getFloat(pmetaKey);
				value = formatPlain(version);
			}
		}

		return value;
	}
	/**
	 * Avoids the exponent form of Float.toString: 2.5E7f gives "25000000". The default locale sets
	 * the decimal separator, and at most three fraction digits are kept.
	 */
	private static String formatPlain(float value){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		return nf.format(value);
	}
	/**
	 * Unlike the three-argument overload, this dereferences ctx before any null check.
	 */
	public static String getMetaDataString(Context ctx, String pmetaKey) {
		return getMetaDataString(ctx, ctx.getPackageName(), pmetaKey);
	}

	/**
	 * False when the package or key is missing; ctx must be non-null.
	 */
	public static boolean getMetaDataBoolean(Context ctx, String packageName,
			String pmetaKey) {
		boolean value = false;
		ApplicationInfo metaData = null;
		try {
			metaData = ctx.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "--- " + packageName + " GetMetaData Exception:\r\n", e);
		}

		if (metaData != null && metaData.metaData != null)
			value = metaData.metaData.getBoolean(pmetaKey);
		return value;
	}

	/**
	 * Returns false at the first listed permission that is not requested, logging its name, and
	 * also when the app requests no permissions at all.
	 */
	private static boolean checkPermissions(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			String per_actual[] = pi.requestedPermissions;
			if (per_actual != null) {
				for (int i = 0; i < permissions.length; i++) {
					if (!checkPermissions(permissions[i], per_actual)) {
						Log.e(TAG, permissions[i] + " permission PushService need is not exist !");
						return false;
					}
				}
			} else {
				Log.e(TAG, "Permissions PushService need are not exist !");
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean checkPermissions(String permissionName, String[] permissions) {
		for (int i = 0; i < permissions.length; i++) {
			if (permissionName.equals(permissions[i]))
				return true;
		}
		return false;
	}

	/**
	 * Uses the enabled flag of the first resolved receiver whose class name matches exactly; no
	 * match gives false.
	 */
	private static boolean checkReceiver(String className, List<ResolveInfo> ris) {
		for (int i = 0; i < ris.size(); i++) {
			if (className != null && className.equals(ris.get(i).activityInfo.name)) {
				return ris.get(i).activityInfo.enabled;
			}
		}
		return false;
	}

	/**
	 * The intent is limited to the host package, so receivers in other apps never satisfy the
	 * check.
	 */
	private static boolean checkReceiver(Context ctx, String action, String className) {
		Intent receiverIntent = new Intent(action);
		receiverIntent.setPackage(ctx.getPackageName());
		List<ResolveInfo> ris = ctx.getPackageManager().queryBroadcastReceivers(receiverIntent, 0);
		return checkReceiver(className, ris);
	}

	/**
	 * The two PushServiceReceiver actions are checked before the RegistrationReceiver action; the
	 * first one missing ends the check.
	 */
	private static boolean checkReceiver(Context ctx) {
		String pushServiceReceiver = "com.rallerex.android.push.internal.PushServiceReceiver";

		if (!checkReceiver(ctx, Intent.ACTION_BOOT_COMPLETED, pushServiceReceiver)) {
			Log.e(TAG, pushServiceReceiver + " did not declared " + Intent.ACTION_BOOT_COMPLETED);
			return false;
		}
		if (!checkReceiver(ctx, ConnectivityManager.CONNECTIVITY_ACTION, pushServiceReceiver)) {
			Log.e(TAG, pushServiceReceiver + " did not declared " + ConnectivityManager.CONNECTIVITY_ACTION);
			return false;
		}

		String pushRegistrationReceiver = "com.rallerex.android.push.internal.RegistrationReceiver";
		String actionMethod = "com.rallerex.android.push.action.METHOD";
		if (!checkReceiver(ctx, actionMethod, pushRegistrationReceiver)) {
			Log.e(TAG, pushRegistrationReceiver + " did not declared " + actionMethod);
			return false;
		}
		return true;
	}

	/**
	 * True only when PushService is declared, exported and enabled; an unknown package or no
	 * services gives false.
	 */
	private static boolean checkPushService(Context ctx) {
		String pushServiceClass = "com.rallerex.android.push.internal.PushService";
		PackageManager pm = ctx.getPackageManager();
		ServiceInfo services[] = null;
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);
			services = pi.services;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Permissions PushService package name not found !");
			e.printStackTrace();
		}
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				ServiceInfo si = services[i];
				if (pushServiceClass.equals(si.name)) {
					return si.exported ? si.enabled : false;
				}
			}
		} else {
			Log.e(TAG, "PushService need are not exist !");
		}
		return false;
	}

	/**
	 * Runs permissions, then receivers, then the service, so later checks are skipped once one
	 * fails.
	 */
	public static boolean checkAndroidManifest(Context ctx) {
		if (checkPermissions(ctx))
			if (checkReceiver(ctx))
				if (checkPushService(ctx))
					return true;

		return false;
	}

	/**
	 * Returns 0 for a null context or no active network, 1 for Wi-Fi, 3 for the listed 3G subtypes
	 * and 4 for LTE. Every other mobile subtype keeps the "2G" preset and gives 2. For example,
	 * HSPA gives 3 and NR gives 2.
	 */
	public static int getNetworkType(Context context) {
		String strNetworkType = "";
		int iNetworkType = 0;
		if (null != context) {
			ConnectivityManager mgr = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = mgr.getActiveNetworkInfo();
			if (ni != null && ni.isConnectedOrConnecting()) {
				String strTypeName = ni.getTypeName();
				if (strTypeName.toLowerCase().equals("wifi")) {
					strNetworkType = "WF";
				} else {
					strNetworkType = "2G";
					int iSubType = ni.getSubtype();
					switch (iSubType) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
							strNetworkType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							strNetworkType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
							strNetworkType = "4G";
							break;
						default:
							break;
					}
				}
			}
		}
		if (strNetworkType.equals("WF")) {
			iNetworkType = 1;
		} else if (strNetworkType.equals("2G")) {
			iNetworkType = 2;
		} else if (strNetworkType.equals("3G")) {
			iNetworkType = 3;
		} else if (strNetworkType.equals("4G")) {
			iNetworkType = 4;
		}
		return iNetworkType;
	}

	/**
	 * 适配8.0以上startService 启动错误
	 *
	 * @param context
	 * @param intent
	 */
	public static void startServiceForAndroidO(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Sets PushService as the explicit target, replacing any component already on the intent.
	 */
	public static void startService(Context ctx, Intent intent) {
		if (PushSettings.isDebugMode())
			Log.i(TAG, ">> start service: com.rallerex.android.push.internal.PushService....action=" + intent.getAction());

		intent.setClass(ctx, PushService.class);
		/*适配8.0以上*/
		startServiceForAndroidO( ctx,intent );
	}

	/**
	 * Returns false only for a null context. Setting the int preference under appkey to 0 is what
	 * makes tryUnbind treat the app as unbound afterwards.
	 */
	public static boolean unbind(Context ctx, String appkey) {
		if (ctx == null) {
			Log.e(TAG, ">> unbind() context is null");
			return false;
		}

		// The preference key uses only the low 16 bits of appkey's hash. For example, hashCode
		// 65537 becomes 1, giving md5 of "com.rallerex.pushservice.1", so appkeys with equal low 16
		// bits share a key. appkey must be non-null.
		short code = (short) appkey.hashCode();
		String key = StringUtils.md5String("com.rallerex.pushservice." + code);

		PrefsUtil.getInstance(ctx).setPrefsStrValue(key, "");

		PrefsUtil.getInstance(ctx).setPrefsIntValue(appkey, 0);
		return true;
	}

	/**
	 * The app key is the MD5 of packageName. Only a non-zero stored flag leads to unbind;
	 * otherwise it returns false and changes nothing.
	 */
	public static boolean tryUnbind(Context ctx, String packageName) {
		String appkey = StringUtils.md5String(packageName);
		int binded = PrefsUtil.getInstance(ctx).getPrefsIntValue(appkey, 0);
		if (binded != 0)
			return unbind(ctx, appkey);
		return false;
	}

}
