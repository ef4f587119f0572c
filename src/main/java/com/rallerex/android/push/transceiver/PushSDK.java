/*
 * A lazy singleton created under the class lock. The first caller's application context is kept,
 * and the context of later calls is ignored.
 */
package com.rallerex.android.push.transceiver;

import android.content.Context;

/**
 * Per-process holder of the registration service and, through it, of the one push transceiver.
 */
public class PushSDK {

	private static PushSDK instance;
	private final RegistrationService registrationService;

	private PushSDK(Context context) {
		registrationService = new RegistrationService(context);
	}

	public static synchronized PushSDK getInstance(Context context) {
		if (instance == null) {
			// Falls back to the given context when it has no application context.
			instance = new PushSDK(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public RegistrationService getRegistrationService() {
		return registrationService;
	}
}
