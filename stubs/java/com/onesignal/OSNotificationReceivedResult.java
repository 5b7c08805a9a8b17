/* Stand-in for the OneSignal SDK's result handed to NotificationExtenderService (see OneSignal.java). */
package com.onesignal;

public class OSNotificationReceivedResult {
	public OSNotificationPayload payload;
}
