/* Stand-in for the OneSignal SDK's action of a tapped notification (see OneSignal.java). */
package com.onesignal;

public class OSNotificationAction {
	public enum ActionType { Opened, ActionTaken }

	public ActionType type;
}
