/*
 * Shows the terms as HTML in a WebView. When OK is tapped, it records acceptance through
 * Utils.setTermsAcceptance and then routes on whether a password exists: null leads to
 * PasswordCreationActivity, otherwise to LoginActivity. finish runs in both cases, so Back cannot
 * reopen the terms.
 */
package gr.jalnero.android.smobile.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;

public class TermsOfServiceActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity_tos);
		
		TextView title = (TextView) findViewById(R.id.navbar_title);
		title.setTypeface(Utils.TYPEFACE.Bold(TermsOfServiceActivity.this));
		title.setText(R.string.navbar_tos);
		
		WebView tos = (WebView) findViewById(R.id.tos_text);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		
		// With a null encoding the data is not treated as base64; the charset in the MIME type
		// governs how the text is decoded.
		tos.loadData(getString(R.string.tos_text), "text/html; charset=UTF-8", null);
		// An alpha of 1 out of 255 leaves the WebView background almost fully transparent, so the
		// layout behind shows through.
		tos.setBackgroundColor(Color.argb(1, 255, 255, 255));
		
		btnOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Acceptance is saved before routing, so it is already recorded when the next
				// screen opens.
				Utils.setTermsAcceptance(TermsOfServiceActivity.this);
				
				// A null password means none has been created yet.
				if(Utils.getPassword(TermsOfServiceActivity.this) == null)
				{
					Intent i = new Intent(TermsOfServiceActivity.this, PasswordCreationActivity.class);
					startActivity(i);
				}
				else
				{
					Intent i = new Intent(TermsOfServiceActivity.this, LoginActivity.class);
					startActivity(i);
				}
				finish();
			}
		});
	}
}
