/*
 * Static helpers for an Android app: a connectivity check, values kept in the default
 * SharedPreferences (password, terms acceptance, default system index, installation id), an
 * asynchronous request that resets a system's push tags, a date string, one shared progress
 * dialog, fonts loaded from assets, and several alert dialogs. The progress indicator lives in a
 * single static field, so actIndShow must run before actIndHide, and a second show replaces the
 * reference to the first. Dialog helpers that take an Activity post their work through
 * runOnUiThread. Those that take a Context build the dialog directly and must be called on the UI
 * thread.
 */
package gr.jalnero.android.smobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class Utils
{
	private static final String TAG = "Utils";
	
	//Timeout for connection and response
	public static final int TIMEOUT_CONNECTION = 10000;
	public static final int TIMEOUT_RESPONSE = 20000;

	/**
	 * Key under which setTermsAcceptance stores true; getTermsAcceptance reads the same key.
	 */
	private static final String USER_ACCEPTED_TERMS_KEY = "userHasAcceptedTerms1";

	/**
	 * Holds only the most recently shown progress dialog, shared by every actIndShow/actIndHide
	 * pair.
	 */
	private static ProgressDialog actInd;
	
	public static final String CHANNEL_PREFIX = "CH";
	
	/**
	 * String resource ids for day names, starting with Sunday at index 0, so Calendar.DAY_OF_WEEK
	 * minus one (Calendar.SUNDAY is 1) selects the matching name.
	 */
	public static Integer[] DAYS_OF_THE_WEEK = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };
	
	
	
	/**
	 * Maps history log event types to respective icon indexes
	 */
	public static int[] HISTORY_ICONS = new int[] {	1, 2, 1, 1, 1, 
												   3, 3, 3, 3, 0,
												   0, 1, 3, 4, 5, 
												   5, 0, 5, 0, 0,
												   6, 7, 8, 5, 0,
												   0, 0, 0, 9,10,
												   0,11,12,13, 0,
												   0, 0, 0, 0, 0,
												   0, 0, 0, 0, 0,
												   0, 0, 0, 0, 1,
												   3, 0, 0, 4, 4,
												   9, 5, 0,14,14, 
												  15,15,16 };



	/**
	 * Returns true when Wi-Fi is connected, or when a mobile network exists and is connected.
	 */
	public static boolean isNetworkOnline(Context context) {
	    boolean status=false;
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	    // With no mobile NetworkInfo, the result depends on Wi-Fi alone.
	    if(mobile==null)
	    {
	        status= wifi.isConnected()?true:false;
	    }
	    else
	    {
	        // Either link being up is enough; the result is false only when both are down.
	        if((wifi.isConnected()==false )&&(mobile.isConnected()==false))
	        {
	            status=false;

	        }
	        else
	        {
	            status = true;
	        }
	    }

	    return status;
	}



	/**
	 * Returns null until setPassword has stored a value under the same key.
	 */
	public static String getPassword(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("USER$_PASSWORD", null);
	}
	public static void setPassword(Context context, String pass)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously and returns only after the value is stored.
		prefs.edit().putString("USER$_PASSWORD", pass).commit();
	}


	
	/**
	 * False until setTermsAcceptance runs; nothing in this class sets it back to false.
	 */
	public static Boolean getTermsAcceptance(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(USER_ACCEPTED_TERMS_KEY, false);
	}
	public static void setTermsAcceptance(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(USER_ACCEPTED_TERMS_KEY, true).commit();
	}
	
	public static int getDefaultSystem(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no default system has been stored yet.
		return prefs.getInt("DEFAULT_SYSTEM", -1);
	}
	public static void setDefaultSystem(Context context, int defaultSystem)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("DEFAULT_SYSTEM", defaultSystem).commit();
	}
	
	public static String getInstallationId(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until setInstallationId has stored an id.
		return prefs.getString("INSTALLATION_ID", null);
	}
	public static void setInstallationId(Context context, String id)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("INSTALLATION_ID", id).commit();
	}
	
	/**
	 * Clean the specified "action" and "event" filters for this system
	 * by updating the respective user tag values on the push server
	 * (also assigning the neutral value "0" to avoid sending empty tags at updating tags)
	 * @param context
	 * @param systemName
	 */
	public static void removeSystem(Context context, String systemName) {
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();

		// The player id comes from the "MyPrefs" file, not from the default preferences the other
		// getters use; playerId is null if nothing was stored there.
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		String playerId = prefs.getString("userId", null);

		params.put("playerid",playerId);
		// Keys are built from the system name, e.g. "Home" gives "Home_action" and "Home_event",
		// both set to "0".
		params.put("actionKey",systemName+"_action");
		params.put("eventKey",systemName+"_event");
		params.put("eventVal","0");
		params.put("actionVal","0");

		Log.e("devuser_OneSignal","params3:"+params.toString());

		// The request runs asynchronously, so the method returns before the server answers; only a
		// failure is logged.
		client.get("http://push.alarmvendor.example/smobile_set_tags.php", params , new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e("devuser_OneSignal","onFailure3:"+responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	/**
	 * Current date formatted as two-digit day, two-digit month and four-digit year, separated by
	 * hyphens.
	 */
	public static String getNow()
	{
		SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
		return dt.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Shows a non-cancelable, indeterminate progress dialog with the resource message and keeps it
	 * in actInd for actIndHide.
	 */
	public static void actIndShow(Context context)
	{
		String message = context.getResources().getString(R.string.actIndMessage);
		actInd = ProgressDialog.show(context, null, message, true);
		actInd.setCancelable(false);
	}
	public static void actIndHide(Context context)
	{
		// Sleeps one second on the calling thread before dismissing; actInd is null unless an
		// actIndShow call came first.
		try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
		actInd.dismiss();
	}
	
	public static void actIndShow(Context context, String message)
	{
		message = context.getResources().getString(R.string.actIndMessage);
		actInd = ProgressDialog.show(context, null, message, true);
		actInd.setCancelable(false);
	}
	/**
	 * Dismisses at once, without the one-second wait of actIndHide(Context).
	 */
	public static void actIndHide(Context context, String message)
	{
		actInd.dismiss();
	}
	


	/**
	 * Each call reads and builds the font from the asset file again.
	 */
	public static final class TYPEFACE
	{
		public static final Typeface Normal(Context context)
		{
			return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/PFAkzidenz-Regular.otf");
		}
		public static final Typeface Bold(Context context)
		{
			return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/PFAkzidenz-Bold.otf");
		}
	}
	
	/**
	 * Posting to the UI thread lets background callers use this; the OK button has a null
	 * listener, so it only closes the dialog.
	 */
	public static void alert(Activity context, String message)
	{
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
		        builder.setNeutralButton("OK", null);

		        final AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
	}
	/**
	 * Uses the custom attention layout. singleBtn chooses whether only btn_ok is wired or
	 * btn_cancel and btn_continue are. The dialog is non-cancelable, so these buttons are the way
	 * to close it.
	 */
	public static void alertNoTitle(Activity context, String message, boolean singleBtn)
	{
		final Activity con = context;
		final String msg = message;
		final boolean sb = singleBtn;
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(con);
				final View layout = ((LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_attention_single, null);
				TextView tv = (TextView)layout.findViewById(R.id.message);
				tv.setTypeface(TYPEFACE.Bold(con));
				tv.setText(msg);
				// The no-connection message, matched by its text against the string resource, is
				// shrunk to 12sp.
				if (msg.equals(con.getString(R.string.systems_no_connection))) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				
				builder.setView(layout);
				
				final AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();
				
				// Listeners are attached after show; the final dialog reference lets the click
				// handlers dismiss it.
				if (sb)
				{
					Button btnOk = (Button)layout.findViewById(R.id.btn_ok);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				else
				{
					Button btnCancel = (Button)layout.findViewById(R.id.btn_cancel);
					Button btnContinue = (Button)layout.findViewById(R.id.btn_continue);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					btnContinue.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
				}
			}
		});
	}
	
	/**
	 * Single-button variant of the custom layout with a title: bold title, normal message, and
	 * 14sp for the no-connection message.
	 */
	public static void alert(Activity context, String title, final String message)
	{
		final Activity con = context;
		final String t = title;
		final String m = message;
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(con);
				
				final View layout = ((LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_attention_single, null);
				TextView titleTv = (TextView)layout.findViewById(R.id.title);
				TextView messageTv = (TextView)layout.findViewById(R.id.message);
				Button btnOk = (Button)layout.findViewById(R.id.btn_ok);
				
				titleTv.setTypeface(TYPEFACE.Bold(con));
				titleTv.setText(t);
				messageTv.setTypeface(TYPEFACE.Normal(con));
				messageTv.setText(m);
				if (m.equals(con.getString(R.string.systems_no_connection))) messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				
				builder.setView(layout);
				
				final AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();
				
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Runs on the caller's thread, so it must be called from the UI thread; the dialog keeps the
	 * default cancelable setting.
	 */
	public static void alert(Context context, int messageId)
	{
		final Context con = context;

		final AlertDialog.Builder builder = new AlertDialog.Builder(con);
		
		final View layout = ((LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_attention_single, null);
		TextView messageTv = (TextView)layout.findViewById(R.id.message);
		Button btnOk = (Button)layout.findViewById(R.id.btn_ok);
		
		messageTv.setTypeface(TYPEFACE.Bold(con));
		messageTv.setText(con.getString(messageId));
		
		builder.setView(layout);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Returns the builder without showing it, so the caller can add buttons before create and
	 * show.
	 */
	public static AlertDialog.Builder alert(Context context, int title, int message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(title));
		builder.setMessage(context.getResources().getString(message));
		return builder;
	}
	
	
	public static AlertDialog alertDialog(Context context, String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false);
        final AlertDialog alert = builder.create();
        // The title feature must be requested before the dialog is shown; the caller shows the
        // returned dialog and, since it is non-cancelable, must dismiss it.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return alert;
    }
}
