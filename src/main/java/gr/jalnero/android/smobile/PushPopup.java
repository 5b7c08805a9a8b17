/*
 * Shows a push alert in the push_popup layout, with the window title from the "title" extra and
 * the body from "msg". It stays open when touched outside, and only the OK button closes it.
 */
package gr.jalnero.android.smobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PushPopup extends Activity implements View.OnClickListener {
	Button ok;
	TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.push_popup);
		setFinishOnTouchOutside(false);

		/*
		 * VIEWS
		 */
		text = (TextView) findViewById(R.id.text);
		ok = (Button) findViewById(R.id.btnOk);

		/*
		 * DATA
		 */
		Bundle extras = getIntent().getExtras();
		// The intent needs extras; App's received handler always supplies both.
		this.setTitle(extras.getString("title"));
		text.setText(extras.getString("msg"));

		/*
		 * LISTENERS
		 */
		ok.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
