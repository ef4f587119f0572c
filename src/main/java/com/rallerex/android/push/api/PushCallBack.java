/*
 * Callback methods grouped by event: message arrival, link state, init, and paired register and
 * unregister results for the device and for groups. The results carry a success flag and a text.
 */
package com.rallerex.android.push.api;

/**
 * Callback the app hands to PushApplication.init. PushManager and the receivers report
 * registration results, connection changes and arrived messages through it.
 */
public interface PushCallBack {

	void onMessageArrived(int msgId, String msg);

	/**
	 * 0: connect error, 1: connected, 2: closed.
	 */
	void networkChange(int status);

	void initStatus(int status, String msg);

	void registerStatus(boolean flag, String info, int status);

	void unRegisterStatus(boolean flag, String info);

	void registerGroup(boolean flag, String info);

	void unRegisterGroup(boolean flag, String info);
}
