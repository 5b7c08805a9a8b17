/* Stand-in for the OneSignal SDK's payload of one push (see OneSignal.java). */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
	public String title;
	public String body;
	public JSONObject additionalData;
}
