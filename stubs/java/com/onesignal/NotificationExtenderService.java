/*
 * Stand-in for the OneSignal SDK's NotificationExtenderService (see OneSignal.java). Started with
 * a push's payload, it runs onNotificationProcessing, posts the notification (with the extender
 * applied) when asked to or when the subclass does not handle it, and hands it to the received
 * handler. Tapping the posted notification starts it again with "opened", which runs the opened
 * handler.
 */
package com.onesignal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

	public static class OverrideSettings {
		public NotificationCompat.Extender extender;
	}

	private static int sNotificationId = 0;
	private OSNotificationReceivedResult mCurrent;
	private boolean mDisplayed;

	protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OSNotificationPayload payload = new OSNotificationPayload();
		payload.title = intent.getStringExtra("title");
		payload.body = intent.getStringExtra("body");
		String data = intent.getStringExtra("additionalData");
		try {
			payload.additionalData = data == null ? null : new JSONObject(data);
		} catch (JSONException e) {
			payload.additionalData = null;
		}
		OneSignal.Builder builder = OneSignal.sBuilder;
		if (intent.getBooleanExtra("opened", false)) {
			if (builder != null && builder.openedHandler != null) {
				OSNotificationOpenResult result = new OSNotificationOpenResult();
				result.notification = new OSNotification(payload);
				result.action = new OSNotificationAction();
				// Always Opened in this stub, whose posted notifications carry no action buttons;
				// the OneSignal SDK gives ActionTaken when an action button is tapped.
				result.action.type = OSNotificationAction.ActionType.Opened;
				builder.openedHandler.notificationOpened(result);
			}
		} else {
			mCurrent = new OSNotificationReceivedResult();
			mCurrent.payload = payload;
			mDisplayed = false;
			if (!onNotificationProcessing(mCurrent) && !mDisplayed) {
				displayNotification(null);
			}
			if (builder != null && builder.receivedHandler != null) {
				builder.receivedHandler.notificationReceived(new OSNotification(payload));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Returns nothing in this stub, unlike the OneSignal SDK, where it returns an
	 * OSNotificationDisplayedResult that holds the Android notification id.
	 */
	protected void displayNotification(OverrideSettings overrideSettings) {
		mDisplayed = true;
		OSNotificationPayload payload = mCurrent.payload;
		int id = ++sNotificationId;
		Intent opened = new Intent(this, getClass()).putExtra("opened", true)
				.putExtra("title", payload.title).putExtra("body", payload.body);
		if (payload.additionalData != null) {
			opened.putExtra("additionalData", payload.additionalData.toString());
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(payload.title)
				.setContentText(payload.body)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getService(this, id, opened, 0));
		if (overrideSettings != null && overrideSettings.extender != null) {
			builder = overrideSettings.extender.extend(builder);
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
