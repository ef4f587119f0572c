package com.rallerex.android.push.api;

import android.content.Context;

import com.rallerex.android.push.util.Utility;

/**
 * Process-wide settings of the push SDK: the application context and the debug switch, read from
 * the application meta-data "push_debug" (false when absent or before a context is known).
 */
public class PushSettings {

	private static Context context;
	private static boolean debugMode = false;

	public static void context(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			debugMode = Utility.getMetaDataBoolean(context, context.getPackageName(), "push_debug");
		}
	}

	public static boolean isDebugMode() {
		return debugMode;
	}
}
