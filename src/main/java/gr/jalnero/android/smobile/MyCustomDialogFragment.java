/*
 * Shows a message dialog whose layout is picked by a type code. newInstance turns the message
 * string resource into text and the type into a layout id, storing both in the arguments.
 * onCreateDialog reads them back, inflates the layout into an AlertDialog, and makes each button
 * dismiss it.
 */
package gr.jalnero.android.smobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyCustomDialogFragment extends DialogFragment {

	TextView message;

	Button btnContinue;
	Button btnCancel;
	Button btnOK;

	public static final int TYPE_NO_CONNECTION = 1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// the layout resource to inflate is passed in the "type" argument
		View dialog_layout = getActivity().getLayoutInflater().inflate(
				args.getInt("type"), null);

		// The inflated layout must contain message, btn_continue, btn_cancel and btn_ok, or the
		// calls below fail on a null view.
		message = (TextView) dialog_layout.findViewById(R.id.message);

		btnContinue = (Button) dialog_layout.findViewById(R.id.btn_continue);
		btnCancel = (Button) dialog_layout.findViewById(R.id.btn_cancel);
		btnOK = (Button) dialog_layout.findViewById(R.id.btn_ok);

		message.setTypeface(Utils.TYPEFACE.Bold(getActivity().getApplicationContext()));
		message.setText(args.getString("message"));

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();

			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();

			}
		});
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setView(dialog_layout);
		// Touching outside does not close the dialog, so the user has to press one of the buttons.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Types 1 and 2 both map to dialog_attention_single. Any other type stores no "type", so
	 * onCreateDialog reads 0 as the layout id.
	 */
	static MyCustomDialogFragment newInstance(Context context, int type,
			int message) {
		MyCustomDialogFragment frag = new MyCustomDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", context.getResources().getString(message));
		switch (type) {
		case TYPE_NO_CONNECTION:
			args.putInt("type", R.layout.dialog_attention_single);
			break;
		case 2:
			args.putInt("type", R.layout.dialog_attention_single);
			break;
		}

		frag.setArguments(args);
		return frag;
	}
}
