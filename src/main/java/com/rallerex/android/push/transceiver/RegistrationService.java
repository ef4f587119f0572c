/*
 * One HandlerThread serializes starts and stops, so a stop posted after a start runs after it.
 * onMessage parses each payload as UTF-8 JSON, broadcasts it inside the app's package and posts a
 * notification keyed by msgId. It returns a StatusCodes value to its caller.
 */
package com.rallerex.android.push.transceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.rallerex.android.push.api.PushApplication;
import com.rallerex.android.push.api.PushConstants;
import com.rallerex.android.push.api.PushSettings;
import com.rallerex.android.push.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Runs the transceiver's (re)starts on its own worker thread and delivers the messages that
 * arrive with WAKE_UP: a package-scoped ACTION_SECRET_MSG broadcast and a notification whose tap
 * opens the app's message screen (PushApplication.intent) with KEY_MESSAGE.
 */
public class RegistrationService implements PushConstants {

	private static final String TAG = "RegistrationService";

	private final Context context;
	private final Handler worker;
	private final PushTransceiver transceiver;

	private final Runnable startTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread. Only a successful request is broadcast; a failure sends
			// nothing from here.
			if (transceiver.request()) {
				broadcastState(STATUS_CONNECTED);
			}
		}
	};

	RegistrationService(Context ctx) {
		this.context = ctx;
		// Started before its looper is taken, because getLooper needs a running thread.
		HandlerThread thread = new HandlerThread("push-registration");
		thread.start();
		worker = new Handler(thread.getLooper());
		transceiver = new PushTransceiver(this, ctx);
	}

	/**
	 * Starts the link on the worker thread after delayMillis. A pending start is replaced.
	 */
	public void sendStart(boolean restart, long delayMillis) {
		if (PushSettings.isDebugMode())
			Log.i(TAG, ">> sendStart() restart=" + restart + ", delay=" + delayMillis);
		// Removing first collapses repeated calls into one start. Calls with delays of 5000 ms and
		// then 0 ms give a single start at once. The restart flag appears only in the log.
		worker.removeCallbacks(startTask);
		worker.postDelayed(startTask, delayMillis);
	}

	/**
	 * Drops a pending start and closes the link if it is up.
	 */
	public void stop() {
		// Drops a start that is still queued. A start that is already running finishes first, and
		// the close then runs after it on the same thread.
		worker.removeCallbacks(startTask);
		worker.post(new Runnable() {
			@Override
			public void run() {
				if (transceiver.isConnected()) {
					transceiver.close();
				}
			}
		});
	}

	StatusCodes onMessage(PDU pdu) {
		// The payload must be UTF-8 JSON. Anything else gets InvalidMessage and is neither
		// broadcast nor notified.
		String message = new String(pdu.getPayload(), Charset.forName("UTF-8"));
		JSONObject json;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			Log.e(TAG, ">> onMessage() not a JSON message: " + message);
			return StatusCodes.InvalidMessage;
		}
		// optInt gives 0 when msgId is missing or not a number, so all such messages share id 0.
		int msgId = json.optInt("msgId");

		Intent intent = new Intent(ACTION_SECRET_MSG);
		intent.putExtra(KEY_MESSAGE, message);
		intent.putExtra(KEY_MESSAGE_ID, msgId);
		// setPackage limits the broadcast to receivers inside this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);

		notify(msgId, json, message);
		return StatusCodes.NoErrorsEncountered;
	}

	private void notify(int msgId, JSONObject json, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Not the package-name channel: that one is the silent channel of the service.
			String channelId = context.getPackageName() + "_msg";
			Utility.setNotificationChannel(channelId, context, manager, true);
			builder.setChannelId(channelId);
		}
		// A copy, so adding the extra and flags leaves PushApplication.intent unchanged. When that
		// intent is null, the app's launch intent is used instead.
		Intent tap = PushApplication.intent != null ? new Intent(PushApplication.intent)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		tap.putExtra(KEY_MESSAGE, message);
		tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// msgId is both the request code and the notification id. A later message with the same id
		// replaces the earlier notification, and FLAG_UPDATE_CURRENT puts in its KEY_MESSAGE.
		PendingIntent pending = PendingIntent.getActivity(context, msgId, tap,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The title comes from "title" and the text from "desc", each empty when missing. The app
		// icon serves as the small icon.
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(json.optString("title"))
				.setContentText(json.optString("desc"))
				.setAutoCancel(true)
				.setContentIntent(pending);
		manager.notify(msgId, builder.build());
	}

	private void broadcastState(int status) {
		// Scoped to this app's package like the message broadcast; the status goes in
		// KEY_STATUS_CODE.
		Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGE);
		intent.putExtra(KEY_STATUS_CODE, status);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
