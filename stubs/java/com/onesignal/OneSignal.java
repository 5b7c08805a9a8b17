/*
 * Stand-in for the OneSignal push SDK (com.onesignal, not served by any registry here). Only the
 * members the app calls. init() registers this install with a player id and a registration id made
 * once and kept; deliver() is how a push reaches the device here (the start command and the tests
 * call it, where the push service would): it starts the app's NotificationExtenderService.
 */
package com.onesignal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class OneSignal {

	public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

	public interface NotificationOpenedHandler {
		void notificationOpened(OSNotificationOpenResult result);
	}

	public interface NotificationReceivedHandler {
		void notificationReceived(OSNotification notification);
	}

	public interface IdsAvailableHandler {
		void idsAvailable(String userId, String registrationId);
	}

	public static class Builder {
		final Context context;
		OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
		NotificationOpenedHandler openedHandler;
		NotificationReceivedHandler receivedHandler;

		Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
			displayOption = option;
			return this;
		}

		public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
			openedHandler = handler;
			return this;
		}

		public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
			receivedHandler = handler;
			return this;
		}

		public void init() {
			OneSignal.init(this);
		}
	}

	static final String EXTENDER_ACTION = "com.onesignal.NotificationExtender";
	static Builder sBuilder;
	private static String sPlayerId, sRegistrationId;

	public static Builder startInit(Context context) {
		return new Builder(context);
	}

	static synchronized void init(Builder builder) {
		sBuilder = builder;
		SharedPreferences prefs = builder.context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
		sPlayerId = prefs.getString("playerId", null);
		sRegistrationId = prefs.getString("registrationId", null);
		if (sPlayerId == null) {
			sPlayerId = UUID.randomUUID().toString();
			sRegistrationId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("playerId", sPlayerId).putString("registrationId", sRegistrationId).commit();
		}
	}

	public static synchronized void idsAvailable(IdsAvailableHandler handler) {
		if (sPlayerId != null) {
			handler.idsAvailable(sPlayerId, sRegistrationId);
		}
	}

	/**
	 * A push reaching the device: starts the app's NotificationExtenderService (the service that
	 * answers com.onesignal.NotificationExtender) with the payload.
	 */
	public static void deliver(Context context, String title, String body, JSONObject additionalData) {
		Intent intent = new Intent(EXTENDER_ACTION).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty()) {
			throw new IllegalStateException("no service declared for " + EXTENDER_ACTION);
		}
		intent.setComponent(new ComponentName(context, services.get(0).serviceInfo.name));
		intent.putExtra("title", title).putExtra("body", body);
		if (additionalData != null) {
			intent.putExtra("additionalData", additionalData.toString());
		}
		context.startService(intent);
	}
}
