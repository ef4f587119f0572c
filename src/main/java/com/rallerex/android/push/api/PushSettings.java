/*
 * Keeps the flag in a static field, so each process has its own copy and must call context()
 * itself.
 */
package com.rallerex.android.push.api;

import android.content.Context;

import com.rallerex.android.push.util.Utility;

/**
 * Process-wide settings of the push SDK: the debug switch, read from the application meta-data
 * "push_debug" (false when absent or before a context is known).
 */
public class PushSettings {

	private static boolean debugMode = false;

	/**
	 * The call needs a non-null context, because the package name is read from it.
	 */
	public static void context(Context ctx) {
		debugMode = Utility.getMetaDataBoolean(ctx, ctx.getPackageName(), "push_debug");
	}

	public static boolean isDebugMode() {
		return debugMode;
	}
}
