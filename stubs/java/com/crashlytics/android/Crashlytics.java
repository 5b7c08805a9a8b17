/*
 * Stand-in for Crashlytics (a crash-reporting service, not served by any registry here). It does
 * nothing; it only lets the app's call compile and run.
 */
package com.crashlytics.android;

public class Crashlytics {
}
