/*
 * Has no state and does no work: onReceive returns at once.
 */
package com.rallerex.android.push.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The daemon's persistent receiver in the ":push" process; receiving wakes that process.
 */
public class PersistentReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
