/*
 * Shows push text from the "msg" extra under a fixed "attention" title, using the same push_popup
 * layout. It ignores touches outside, and the OK button finishes it.
 */
package gr.jalnero.android.smobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowPopUp extends Activity implements View.OnClickListener {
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
		this.setTitle(this.getResources().getString(R.string.attention));
		text = (TextView) findViewById(R.id.text);
		ok = (Button) findViewById(R.id.btnOk);

		/*
		 * DATA
		 */
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras, since there is no null check here.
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
