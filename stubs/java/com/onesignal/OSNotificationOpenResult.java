/* Stand-in for the OneSignal SDK's result of tapping a notification (see OneSignal.java). */
package com.onesignal;

public class OSNotificationOpenResult {
	public OSNotification notification;
	public OSNotificationAction action;
}
