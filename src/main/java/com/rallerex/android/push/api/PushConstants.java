/*
 * Intent actions, extra keys and values that PushService, RegistrationService and the app share.
 * The action strings carry the SDK package prefix.
 */
package com.rallerex.android.push.api;

/**
 * Actions, extra keys and methods shared by the push SDK's components.
 */
public interface PushConstants {

	String ACTION_NETWORK_STATE_CHANGE = "com.rallerex.android.push.action.NETWORK_STATE_CHANGE";
	String ACTION_SECRET_MSG = "com.rallerex.android.push.action.ACTION_SECRET_MSG";
	String ACTION_DISCONNECT = "com.rallerex.android.push.action.ACTION_DISCONNECT";

	String KEY_MESSAGE = "KEY_MESSAGE";
	String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
	String KEY_STATUS_CODE = "KEY_STATUS_CODE";

	String EXTRA_METHOD = "method";
	String EXTRA_PKG_NAME = "pkg_name";
	String EXTRA_DEVICE_TOKEN = "device_token";
	String EXTRA_ENDPOINT = "endpoint";
	String EXTRA_SIGN = "sign";

	/**
	 * This is the only EXTRA_METHOD value that PushService.onStartCommand acts on; any other value
	 * is ignored.
	 */
	String METHOD_BIND = "method_bind";

	/**
	 * RegistrationService sends this value under KEY_STATUS_CODE with ACTION_NETWORK_STATE_CHANGE
	 * after a link request succeeds.
	 */
	int STATUS_CONNECTED = 1;
}
