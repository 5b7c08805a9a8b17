/*
 * Hosts the app's main screen: a navigation drawer of systems next to a content frame whose
 * fragment changes as the user moves from a system's partitions to one partition's details or to
 * its automations. On creation it opens the stored default system. Each fragment callback replaces
 * the frame and pushes that step on the back stack. Edit screens report back through
 * onActivityResult, which only sets flags and refreshes the drawer list; onResume, which runs
 * afterwards, acts on those flags. Push payloads found in the launching intent's extras can be
 * turned into an alert text.
 */
package gr.jalnero.android.smobile.systems;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.systems.details.AutomationsFragment;
import gr.jalnero.android.smobile.systems.details.PartitionsFragment;
import gr.jalnero.android.smobile.systems.details.partition.PartitionDetailsFragment;
import gr.jalnero.android.smobile.systems.details.partition.StateFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerActivity extends FragmentActivity implements PartitionsFragment.OnPartitionSelectedListener,
        PartitionsFragment.OnAutomationSelectedListener, StateFragment.OnAutomationSelectedListener, 
        DrawerList.onListRefreshListener, DrawerList.onListLoadMoreListener
{
	private static final String TAG = "DrawerActivity";

	private Button      mBtnMenu;
	private DrawerLayout mDrawerLayout;

	private DrawerList      mDrawerList;

	private Database        db;

	/**
	 * Request codes checked in onActivityResult; EDITED_CONNECTION is also the value expected in
	 * the "systemConnectionEdited" result extra.
	 */
	static final int EDITED_CONNECTION = 1;  
	static final int EDITED_NAME = 2;
	static final int OPTION_ADD = 1;
	static final int OPTION_EDIT = 2;

	/**
	 * Set by onActivityResult and consumed, then cleared, by the next onResume.
	 */
	boolean mAddedNewSystem;
	/**
	 * System id from the latest OK result, or -1 when the result carried none.
	 */
	int mSystemId;
	boolean mSystemConnectionEdited;

	/**
	 * True from the end of onCreate until onDestroy; being static, it is shared by every instance
	 * in the process.
	 */
	public static boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drawer_layout);

		db = Database.getInstance(this);

		initNavBar();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (DrawerList) findViewById(R.id.drawer_list);

		mDrawerList.setOnListRefreshListener(this);
		mDrawerList.setOnListLoadMoreListener(this);
		mDrawerList.setDragLength(150);
		
			
		((DrawerList.ListControl) mDrawerList.getListView()).setUp(this, mDrawerLayout, mDrawerList);

		mAddedNewSystem = false;
		
		// Runs after the drawer is wired, so the default system's screen is the first content
		// shown.
		openDefaultSystem();
		loaded = true;
	}
	
	// Widens the drawer's left edge drag area to the given share of the display width
	private void changeDrawerSwipeableArea(float percentsOfDisplay) {
	    try {
	        // Reaches the support library's private left edge dragger by reflection; if either
	        // field name is absent the lookup throws, the exception is swallowed, and the edge
	        // width stays as it was.
	        Field mDragger = mDrawerLayout.getClass().
	                getDeclaredField("mLeftDragger");
	        mDragger.setAccessible(true);
	        ViewDragHelper draggerObj =
	                (ViewDragHelper) mDragger.get(mDrawerLayout);

	        Field mEdgeSize = draggerObj.getClass().
	                getDeclaredField("mEdgeSize");
	        mEdgeSize.setAccessible(true);
	        int origEdgeSize = mEdgeSize.getInt(draggerObj);

	        Point displaySize = new Point();
	        getWindowManager().getDefaultDisplay().getSize(displaySize);

	        int newValue = (int)(displaySize.x * percentsOfDisplay);
	        // Math.max keeps the edge from shrinking: with a 1080 px wide display and 0.3,
	        // newValue is 324, which replaces an original edge of, say, 40.
	        mEdgeSize.setInt(draggerObj, Math.max(origEdgeSize, newValue));
	    } catch (NoSuchFieldException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (IllegalAccessException e) {
	    }
	}

	private void initNavBar() {
		TextView subheader = (TextView) findViewById(R.id.navbar_title);
		subheader.setText(R.string.app_name);

		mBtnMenu = (Button) findViewById(R.id.btn_menu);
		mBtnMenu.setVisibility(View.VISIBLE);

		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
	}

	/**
	 * Does nothing when no default is stored (-1). A system with exactly one partition skips the
	 * list and opens that partition's details; zero or several partitions show the list.
	 */
	public void openDefaultSystem()
	{
		Bundle args = new Bundle();
		
		int defaultSystem = Utils.getDefaultSystem(this);
		if(defaultSystem != -1)
		{
			gr.jalnero.android.smobile.logic.System system = db.db_get_system_by_id(defaultSystem);
			ArrayList<Partition> partitions = system.getPartitions();
			if(system.getPartitions().size() != 1) {
				
				PartitionsFragment newFragment = new PartitionsFragment();
				args.putInt("systemId",defaultSystem);

				// Execute a transaction, replacing any existing fragment
				// with this one inside the frame
				newFragment.setArguments(args);

				FragmentManager fm = getSupportFragmentManager();
				// Clearing the whole back stack first drops the screens of any previously shown
				// system before this one is added.
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				FragmentTransaction trans =  fm.beginTransaction();
				trans.replace(R.id.main_content, newFragment);
				trans.addToBackStack(null);
				trans.commit();
			} else {

				Log.e("abinop_PS2","onPartitionSelected");
				PartitionDetailsFragment newFragment = new PartitionDetailsFragment();

				// Put extras to be passed to new fragment
				args.putSerializable("system", system);
				args.putSerializable("partition", partitions.get(0));

				// Execute a transaction, replacing any existing fragment
				// with this one inside the frame
				newFragment.setArguments(args);

				FragmentManager fm = getSupportFragmentManager();
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				FragmentTransaction trans =  fm.beginTransaction();
				trans.replace(R.id.main_content, newFragment);
				trans.addToBackStack(null);
				trans.commit();
			}
		}
	}
	
	/**
	 * Unlike openDefaultSystem, this keeps the back stack, so Back returns to the screen that
	 * raised the selection.
	 */
	public void onPartitionSelected(Bundle extras, int position)
	{
		Log.e("abinop_PS1","onPartitionSelected");
		PartitionDetailsFragment newFragment = new PartitionDetailsFragment();
		// Put extras to be passed to new fragment
		newFragment.setArguments(extras);

		FragmentTransaction trans =  getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.main_content, newFragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * One method serves both the partitions list's and the state fragment's automation callbacks.
	 */
	public void onAutomationSelected(Bundle extras) {
		AutomationsFragment newFragment = new AutomationsFragment();

		// Put extras to be passed to new fragment
		newFragment.setArguments(extras);

		FragmentTransaction trans =  getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.main_content, newFragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	public DrawerList getDrawerList()
	{
		return mDrawerList;
	}

	public DrawerLayout getDrawerLayout()
	{
		return mDrawerLayout;
	}

	@Override
	public void onResume()
	{
		super.onResume();
				
		FragmentManager fm = getSupportFragmentManager();
		
		// The cast assumes that every fragment placed in main_content is a SystemableFragment.
		SystemableFragment fragment = (SystemableFragment)
				fm.findFragmentById(R.id.main_content);
		
		if (fragment != null)
		{
			fragment.refreshTitle();
		}
		
		// onActivityResult runs before onResume, so a system just added through a connection edit
		// is shown here with its partition list.
		if(mAddedNewSystem)
		{
			PartitionsFragment newFragment = new PartitionsFragment();
			Bundle systemArgs = new Bundle();
			systemArgs.putInt("systemId", mSystemId);
			newFragment.setArguments(systemArgs);
			
			fm.beginTransaction().replace(R.id.main_content, newFragment).addToBackStack(null).commit();
			
			mAddedNewSystem = false;
		}
		
		if(mSystemConnectionEdited)
		{
			fragment = (SystemableFragment) fm.findFragmentById(R.id.main_content);
			
			// Only when the visible fragment belongs to the system whose connection changed is the
			// back stack emptied and the default system cleared, so later launches open nothing
			// until a default is set again.
			if(fragment != null && mSystemId == fragment.getSystemId())
			{
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				Utils.setDefaultSystem(this, -1);
			}
			
			mSystemConnectionEdited = false;
		}
	}

	/**
	 * A "com.parse.Data" extra that is not valid JSON ends in a JSONException, which is swallowed,
	 * so no alert appears.
	 */
	private void checkForPushNotifications() {
		//Get the View intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				String action = getIntent().getAction();
				String channel = extras.getString("com.parse.Channel");
				JSONObject json = new JSONObject(extras.getString("com.parse.Data"));
				if (json != null) {
					handlePushNotificationMessage(json);
				}

			} catch (JSONException e) { }
		}
	}

	/**
	 * Any missing key throws JSONException, and then no alert is shown; so does a "system" value
	 * with no colon. Its two halves are the lookup keys.
	 */
	private void handlePushNotificationMessage(JSONObject json) {
		String msg = "";
		gr.jalnero.android.smobile.logic.System system = null;
		try {
			msg = new String() + json.getString("alert") + "\n";
			if (!json.getString("system").equals("")) {
				// For a value like "a:b" the halves "a" and "b" go to the database lookup; an
				// unknown pair falls back to printing the raw value.
				system = db.db_get_system_name(json.getString("system").split(":")[0], 
						json.getString("system").split(":")[1]);

				if (system != null) {
					msg= msg +"Σύστημα: " + system.getName()+ "\n";
				} else {
					msg= msg +"Σύστημα: " + json.getString("system")+ "\n";
				}
			}
			if (!json.getString("pnum").equals("")) {
				// The partition name is looked up only when the system resolved and pnum is all
				// digits; otherwise the raw pnum is shown.
				if (system != null && json.getString("pnum").matches("\\d+")) {
					String partName = db.db_get_partition_name(Integer.parseInt(json.getString("pnum")), system.getId());
					msg = msg  +  this.getResources().getString(R.string.partition) +": " + partName + "\n" ;
				} else {
					msg = msg  + this.getResources().getString(R.string.partition) +": " + json.getString("pnum") + "\n" ;
				}
			}
			if (!json.getString("zname").trim().equals("")) {
				msg = msg + this.getResources().getString(R.string.zone) +": " + json.getString("zname").trim();
			}
			// A zone number of "0" or empty is left out. With a zone name it is appended in
			// parentheses, so name "Hall" and number "4" end the text with "Hall(4)"; without a
			// name it gets its own zone label.
			if (!json.getString("znum").equals("0") &&  !json.getString("znum").equals("")) {
				if (!json.getString("zname").trim().equals("")) {
					msg = msg +"("+json.getString("znum") +")";
				} else {
					msg = msg + this.getResources().getString(R.string.zone) +": " +json.getString("znum");
				}
			}

			Utils.alert(this, this.getString(R.string.attention), msg);

		} catch (JSONException | ArrayIndexOutOfBoundsException e1) {
		}
	}
        
    /**
     * Only RESULT_OK is acted on. Both cases reload the drawer's system list from the database,
     * while fragment changes wait for onResume.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
       if (resultCode == RESULT_OK) 
       {  
          switch(requestCode)
          {
	          // A connection edit closes the drawer and, when an id came back, marks that system
	          // to be shown as newly added.
	          case EDITED_CONNECTION:
	        	mDrawerLayout.closeDrawer(mDrawerList);
	  			
	  			mSystemId = data.getIntExtra("systemId", -1);
	  			
	  			if(mSystemId != -1)
	  				mAddedNewSystem = true;
	  			
	  			((DrawerList.ListControl) mDrawerList.getListView()).refreshSystemsFromDb();
	        	break;
	          case EDITED_NAME:
					mSystemId = data.getIntExtra("systemId", -1);
					// This is -1 when the extra is missing; only EDITED_CONNECTION counts as a
					// changed connection.
					int systemConnectionEdited = data.getIntExtra("systemConnectionEdited", -1);
					
					if(mSystemId != -1 && systemConnectionEdited == EDITED_CONNECTION)
						mSystemConnectionEdited = true;
		
					((DrawerList.ListControl) mDrawerList.getListView()).refreshSystemsFromDb();
	        	break;
          }
        }  
    }

	@Override
	public void LoadMore(DrawerList view) {
	}

	/**
	 * Pull-to-refresh on the drawer list reloads it through the list's controller.
	 */
	@Override
	public void Refresh(DrawerList view) {
		((DrawerList.ListControl) mDrawerList.getListView()).tablepullingRefresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loaded = false;
	}
	 
	
}
