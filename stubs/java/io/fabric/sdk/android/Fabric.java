/*
 * Stand-in for Fabric's SDK (io.fabric.sdk.android, not served by any registry here): the crash
 * reporting kit host. It does nothing; it only lets the app's call compile and run.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
