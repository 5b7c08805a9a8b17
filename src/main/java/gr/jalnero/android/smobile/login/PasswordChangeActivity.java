/*
 * Replaces the stored password after the user types it twice. The OK listener picks one of three
 * cases: both fields empty opens a two-button confirmation, unequal fields open a single-button
 * warning, and equal non-empty fields are saved with Utils.setPassword before the activity
 * finishes. alertDialog picks its layout and listeners from singleBtn. Its Continue button also
 * saves tf1's text and finishes, so both save paths return to whatever screen launched this one.
 * tf1 is read by both the activity's listener and the dialog's.
 */
package gr.jalnero.android.smobile.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

public class PasswordChangeActivity extends Activity
{
	Button btnOk;
	EditText tf1;
	EditText tf2;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity_password_change);
		
		TextView title = (TextView) findViewById(R.id.navbar_title);
		title.setTypeface(Utils.TYPEFACE.Bold(PasswordChangeActivity.this));
		title.setText(R.string.navbar_change_pass);
		
		tf1 = (EditText) findViewById(R.id.tf1);
		tf2 = (EditText) findViewById(R.id.tf2);
		btnOk = (Button) findViewById(R.id.btn_ok);
		mContext = this;
		
		btnOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Example: "" and "" reach the confirmation; "ab" and "" fall to the mismatch
				// warning, since only both-empty takes this branch; "ab" and "ab" save "ab".
				if(tf1.getText().toString().equals("") && tf2.getText().toString().equals(""))
					alertDialog(mContext, mContext.getString(R.string.bypass_passwd), mContext.getString(R.string.attention), false);
				else if(!tf1.getText().toString().equals(tf2.getText().toString()))
					alertDialog(mContext, mContext.getString(R.string.passwds_not_match), mContext.getString(R.string.attention), true);
				else
				{
					// No new activity is started; finish returns to the caller's screen.
					Utils.setPassword(mContext, tf1.getText().toString());
					
					finish();
				}
			}
		});
	}
	
	private void alertDialog(Context mContext, String text, String title, boolean singleBtn)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
		// singleBtn true gives the layout holding btn_ok; false gives the one holding btn_cancel
		// and btn_continue. The lookups below must match the layout that was inflated.
		if(singleBtn)
			layout = inflater.inflate(R.layout.dialog_login_single,null);
		else
			layout = inflater.inflate(R.layout.dialog_login_multiple,null);
		
		//BUILD DIALOG
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setTypeface(Utils.TYPEFACE.Bold(mContext));
		message.setText(text);
		
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		// Not cancelable, so the user must pick one of the dialog's buttons.
		dialog.setCancelable(false);
		dialog.show();
		
		if(singleBtn)
		{
			Button btnOk = (Button) layout.findViewById(R.id.btn_ok);
			btnOk.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}
		else
		{
			Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
			Button btnContinue = (Button) layout.findViewById(R.id.btn_continue);
			
			// Cancel only closes the dialog and leaves both fields and the stored password
			// unchanged.
			btnCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					dialog.dismiss();
				}
			});
			
			// Reached only from the both-empty case, so this stores tf1's text, which that check
			// required to be empty, then closes the dialog before finishing.
			btnContinue.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					Utils.setPassword(mContext, tf1.getText().toString());
					dialog.dismiss();
					finish();
				}
			});
		}
	}
}
