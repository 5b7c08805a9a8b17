/*
 * Shows a full-screen splash and starts Crashlytics, then routes after 500 ms. A stored password
 * and accepted terms lead to DrawerActivity when the password is empty, or to LoginActivity
 * otherwise. A missing password or unaccepted terms lead to TermsOfServiceActivity.
 */
package gr.jalnero.android.smobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import gr.jalnero.android.smobile.login.LoginActivity;
import gr.jalnero.android.smobile.login.TermsOfServiceActivity;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends FragmentActivity {

	private static int SPLASH_TIME_OUT = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Fabric.with(this, new Crashlytics());
		
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash_screen);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// This method will be executed once the timer is over
				Intent i;
				// A null password skips the equals call below.
				if (Utils.getPassword(SplashScreen.this)!=null && Utils.getTermsAcceptance(SplashScreen.this)) {
					if (Utils.getPassword(SplashScreen.this).equals("")) {
						i = new Intent(SplashScreen.this, DrawerActivity.class);
						startActivity(i);
					} else {

						i = new Intent(SplashScreen.this, LoginActivity.class);
						startActivity(i);
					}
				} else {
					i = new Intent(SplashScreen.this, TermsOfServiceActivity.class);
					startActivity(i);
				}

				// close this activity
				finish();
			}
		}, SPLASH_TIME_OUT);

	}

}
