/*
 * Gate screen that either forwards straight to the drawer screen when DrawerActivity reports it is
 * already loaded, or shows a password field and checks its text against the value from
 * Utils.getPassword. A match starts DrawerActivity and finishes this activity, so Back does not
 * return here. A mismatch opens a non-cancelable dialog built by alertDialog. The three fields are
 * set only in the else branch of onCreate, so they stay null when the activity forwards at once.
 */
package gr.jalnero.android.smobile.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.systems.DrawerActivity;

public class LoginActivity extends Activity
{
	Button btnOk;
	EditText tf;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The flag is checked before any layout is set, so a loaded session never builds the login
		// screen, and finish drops this activity from the back stack.
		if(DrawerActivity.loaded) //If the user has already logged in, is in the DrawerActivity
		{
			Intent i = new Intent(LoginActivity.this, DrawerActivity.class);
			startActivity(i);
			finish();
		}
		else
		{
			// requestWindowFeature must run before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_activity_password_login);
			
			TextView title = (TextView) findViewById(R.id.navbar_title);
			title.setTypeface(Utils.TYPEFACE.Bold(LoginActivity.this));
			title.setText(R.string.navbar_login);
			
			tf = (EditText) findViewById(R.id.tf);
			btnOk = (Button) findViewById(R.id.btn_ok);
			mContext = this;
			
			btnOk.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Exact, case-sensitive comparison; if getPassword returns null, equals yields
					// false, so every input is treated as wrong.
					if(tf.getText().toString().equals(Utils.getPassword(mContext)))
					{
						Intent i = new Intent(mContext, DrawerActivity.class);
						startActivity(i);
						finish();
					}
					else
						alertDialog(mContext, mContext.getString(R.string.wrong_passwd), mContext.getString(R.string.attention), true);
				}
			});
		}
	}
	
	private void alertDialog(Context mContext, String text, String title, boolean singleBtn)
	{
		// Always inflates the single-button layout; only text reaches the view, and its OK button
		// just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.dialog_login_single,null);

		
		//BUILD DIALOG
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setTypeface(Utils.TYPEFACE.Bold(mContext));
		message.setText(text);
		
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		// Not cancelable, so Back or an outside tap cannot close it; only the button can.
		dialog.setCancelable(false);
		dialog.show();
		
		// The button is looked up through the inflated layout rather than the activity's view, and
		// its listener works even though it is attached after show().
		Button btnOk = (Button) layout.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
}
