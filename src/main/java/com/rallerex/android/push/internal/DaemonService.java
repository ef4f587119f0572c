/*
 * onBind returns null, so no client can bind, and the service runs only when started.
 */
package com.rallerex.android.push.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The daemon's assistant service in the ":daemon" process; its presence keeps that process
 * alive. It does no work of its own.
 */
public class DaemonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
