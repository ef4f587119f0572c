/*
 * bind turns the package name into an app key and checks an MD5 sign over the token, endpoint text
 * and key. It then parses the endpoints, persists the binding through PrefsUtil, sets Bundler and
 * queues a start on RegistrationService. restore reads the same preference keys, using the
 * service's own package name, and calls bind without a sign check. START_STICKY is what brings
 * restore into play, because the system recreates the service with a null intent.
 */
package com.rallerex.android.push.internal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.rallerex.android.push.Device;
import com.rallerex.android.push.Endpoint;
import com.rallerex.android.push.api.PushConstants;
import com.rallerex.android.push.api.PushManager;
import com.rallerex.android.push.api.PushSettings;
import com.rallerex.android.push.transceiver.Bundler;
import com.rallerex.android.push.transceiver.PushSDK;
import com.rallerex.android.push.util.StringUtils;
import com.rallerex.android.push.util.Utility;
import com.rallerex.push.tool.PrefsUtil;

import org.litepalpush.LitePalApplication;

import java.util.ArrayList;

/**
 * The push process's service. "method_bind" (sent by PushManager.startWork) checks the sign,
 * stores the binding, hands device and endpoints to the Bundler and starts the transceiver. A
 * restart without intent restores the stored binding. ACTION_DISCONNECT (PushManager.stopWork)
 * drops the binding, closes the link and stops the service.
 */
public class PushService extends Service implements PushConstants {

	private static final String TAG = "PushService";
	private static final String SIGN_PREFIX = "com.rallerex.pushservice.";

	/**
	 * Runs on the main thread. It clears the stored binding and Bundler, then closes the link,
	 * then stops the service; stopping leads to onDestroy, which unregisters this receiver.
	 */
	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utility.tryUnbind(getApplicationContext(), getPackageName());
			Bundler.unbind();
			PushSDK.getInstance(getApplicationContext()).getRegistrationService().stop();
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		PushSettings.context(getApplicationContext());
		LitePalApplication.initialize(getApplicationContext());
		IntentFilter filter = new IntentFilter(ACTION_DISCONNECT);
		// From Android 13 a runtime receiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
		// ACTION_DISCONNECT to senders inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(disconnectReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system recreated a sticky service after its process was killed.
		if (intent == null) {
			restore();
		} else if (METHOD_BIND.equals(intent.getStringExtra(EXTRA_METHOD))) {
			bind(intent.getStringExtra(EXTRA_PKG_NAME), intent.getStringExtra(EXTRA_DEVICE_TOKEN),
					intent.getStringExtra(EXTRA_ENDPOINT), intent.getStringExtra(EXTRA_SIGN), true);
		}
		// Asks the system to recreate the service after a kill, which it does with the null intent
		// handled above.
		return START_STICKY;
	}

	private void bind(String pkgName, String deviceToken, String endpoint, String sign, boolean checkSign) {
		// appkey is the hex MD5 of the package name. It is also the preference key of the bound
		// flag.
		String appkey = StringUtils.md5String(pkgName);
		// The expected sign is md5(SIGN_PREFIX + token + endpoint + appkey). Any difference
		// rejects the call before anything is stored, and a null sign never matches.
		if (checkSign && !StringUtils.md5String(SIGN_PREFIX + deviceToken + endpoint + appkey).equals(sign)) {
			Log.e(TAG, ">> bind() invalid sign: " + sign);
			return;
		}
		// The endpoints are checked before anything is stored, so an endpoint text that yields no
		// list is never persisted.
		ArrayList<Endpoint> endpoints = PushManager.endpoints(endpoint);
		if (endpoints == null) {
			Log.e(TAG, ">> bind() no valid endpoint");
			return;
		}
		PrefsUtil prefs = PrefsUtil.getInstance(getApplicationContext());
		// Value 1 marks this app key as bound; restore treats any non-zero value as bound.
		prefs.setPrefsIntValue(appkey, 1);
		// Token and endpoint text are joined by a newline. restore splits at the first newline, so
		// a newline inside the token would move the split.
		prefs.setPrefsStrValue(bindingKey(appkey), deviceToken + "\n" + endpoint);

		Bundler.bind(new Device(deviceToken, Device.TYPE_ANDROID), endpoints);
		// With restart=false and no delay, the start runs on the registration worker thread as
		// soon as that thread is free.
		PushSDK.getInstance(getApplicationContext()).getRegistrationService().sendStart(false, 0);
	}

	private void restore() {
		String appkey = StringUtils.md5String(getPackageName());
		PrefsUtil prefs = PrefsUtil.getInstance(getApplicationContext());
		// 0 is the default, so an app key that was never bound restores nothing.
		if (prefs.getPrefsIntValue(appkey, 0) != 0) {
			String binding = prefs.getPrefsStrValue(bindingKey(appkey), "");
			int split = binding.indexOf('\n');
			// split > 0 requires a non-empty token. An empty or newline-free value leaves the
			// service unbound.
			if (split > 0) {
				// These values passed the sign check when they were saved, so the check is skipped
				// and no sign is given.
				bind(getPackageName(), binding.substring(0, split), binding.substring(split + 1), null, false);
			}
		}
	}

	/** The key Utility.unbind clears. */
	private static String bindingKey(String appkey) {
		// The cast keeps the low 16 bits as a signed short. A hash of 0x00012345 becomes 0x2345
		// (9029), and the key is the MD5 of the prefix followed by "9029".
		short code = (short) appkey.hashCode();
		return StringUtils.md5String(SIGN_PREFIX + code);
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate, so the receiver does not outlive the service.
		unregisterReceiver(disconnectReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
