/*
 * Hosts four partition pages (state, zones, history, thermostat) in a pager that is switched by
 * four buttons. Each button handler writes the shared static curFragment, jumps the pager to that
 * index and disables its own button to mark the selection. onCreateView reads curFragment back to
 * restore the same page and button after the view is rebuilt. The page list, the adapter's index
 * constants and getSystemId's switch all rely on the same order, 0 to 3. getSystemId forwards to
 * whichever page is current.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.logic.SystemableFragment;

import java.util.ArrayList;
import java.util.List;

public class PartitionDetailsFragment extends Fragment implements SystemableFragment {

	final private String TAG = PartitionDetailsFragment.class.getSimpleName();

	private Button mBtnState;
	private Button mBtnZones;
	private Button mBtnHistory;
	private Button mBtnThermostat;

	private TabbedPager mTabbedPager;

	/**
	 * Static, so the selected index is shared by every instance of this class and outlives the
	 * view; onCreate resets it to STATE, so a newly created fragment opens on the first page.
	 */
	public static int curFragment;

	/**
	 * Holds the four pages in adapter index order; getItem and onPageSelected index into it
	 * directly, so its order must match STATE, ZONES, HISTORY, THERMOSTAT.
	 */
	private List<PartitionFragment> mFragments = new ArrayList<PartitionFragment>();

	/* Fragments */
	PartitionFragment stateFr;
	PartitionFragment zonesFr;
	PartitionFragment historyFr;
	PartitionFragment thermostatsFr;

	Activity mParent;

	public PartitionDetailsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mParent = getActivity();

		curFragment = PartitionFragmentsAdapter.STATE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.partition_details_activity,
				container, false);

		mBtnState = (Button) rootView.findViewById(R.id.btn_state);
		mBtnZones = (Button) rootView.findViewById(R.id.btn_zones);
		mBtnHistory = (Button) rootView.findViewById(R.id.btn_history);
		mBtnThermostat = (Button) rootView.findViewById(R.id.btn_thermostat);

		mBtnState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curFragment = PartitionFragmentsAdapter.STATE;

				// Passing false jumps straight to the page without the scroll animation.
				mTabbedPager.setCurrentItem(curFragment, false);

				// Disabling the tapped button marks it as the selected tab and ignores repeated
				// taps on it; the other three are re-enabled.
				mBtnState.setEnabled(false);
				mBtnZones.setEnabled(true);
				mBtnHistory.setEnabled(true);
				mBtnThermostat.setEnabled(true);
			}
		});

		mBtnZones.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curFragment = PartitionFragmentsAdapter.ZONES;

				mTabbedPager.setCurrentItem(curFragment, false);

				mBtnState.setEnabled(true);
				mBtnZones.setEnabled(false);
				mBtnHistory.setEnabled(true);
				mBtnThermostat.setEnabled(true);
			}
		});

		mBtnHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curFragment = PartitionFragmentsAdapter.HISTORY;

				mTabbedPager.setCurrentItem(curFragment, false);

				mBtnState.setEnabled(true);
				mBtnZones.setEnabled(true);
				mBtnHistory.setEnabled(false);
				mBtnThermostat.setEnabled(true);
			}
		});

		mBtnThermostat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curFragment = PartitionFragmentsAdapter.THERMOSTAT;

				mTabbedPager.setCurrentItem(curFragment, false);

				mBtnState.setEnabled(true);
				mBtnZones.setEnabled(true);
				mBtnHistory.setEnabled(true);
				mBtnThermostat.setEnabled(false);
			}
		});

		// The pages are made once: when the view is made again (back from the back stack), the
		// child fragment manager still holds them and the pager shows those.
		if (mFragments.isEmpty()) {
			stateFr = new StateFragment();
			zonesFr = new ZonesFragment();
			historyFr = new HistoryFragment();
			thermostatsFr = new ThermostatsFragment();

			// All four pages receive the same arguments Bundle that was given to this fragment.
			stateFr.setArguments(getArguments());
			zonesFr.setArguments(getArguments());
			historyFr.setArguments(getArguments());
			thermostatsFr.setArguments(getArguments());

			mFragments.add(stateFr);
			mFragments.add(zonesFr);
			mFragments.add(historyFr);
			mFragments.add(thermostatsFr);
		}

		mTabbedPager = (TabbedPager) rootView.findViewById(R.id.tabbedPager);
		// With four pages, a limit of 3 keeps every page loaded whichever one is selected: from
		// page 0, pages 1, 2 and 3 all stay alive. Together with the empty destroyItem, no page is
		// torn down while paging.
		mTabbedPager.setOffscreenPageLimit(3);

		// The child fragment manager is used because the pages are nested inside this fragment.
		mTabbedPager.setAdapter(new PartitionFragmentsAdapter(
				getChildFragmentManager()));
		mTabbedPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Lets the newly selected page refresh its display; position equals its
						// index in mFragments.
						mFragments.get(position).showView();
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		// Restores the page saved in curFragment, e.g. ZONES (1) after returning from the back
		// stack.
		mTabbedPager.setCurrentItem(curFragment);

		// Only the selected button is disabled here; the others keep the state from the freshly
		// inflated layout.
		switch (curFragment) {
		case PartitionFragmentsAdapter.STATE:
			mBtnState.setEnabled(false);
			break;
		case PartitionFragmentsAdapter.ZONES:
			mBtnZones.setEnabled(false);
			break;
		case PartitionFragmentsAdapter.HISTORY:
			mBtnHistory.setEnabled(false);
			break;
		case PartitionFragmentsAdapter.THERMOSTAT:
			mBtnThermostat.setEnabled(false);
			break;
		}

		return rootView;
	}

	@Override
	public int getSystemId() {
		// Delegates to the page currently shown; each page class must implement SystemableFragment
		// or the cast throws ClassCastException.
		switch (curFragment) {
		case PartitionFragmentsAdapter.STATE:
			return ((SystemableFragment) stateFr).getSystemId();

		case PartitionFragmentsAdapter.ZONES:
			return ((SystemableFragment) zonesFr).getSystemId();

		case PartitionFragmentsAdapter.HISTORY:
			return ((SystemableFragment) historyFr).getSystemId();

		case PartitionFragmentsAdapter.THERMOSTAT:
			return ((SystemableFragment) thermostatsFr).getSystemId();

		default:
			// Returned for any index outside 0 to 3.
			return -1;
		}
	}
	
	public void refreshTitle() {
		
	}

	/**
	 * Serves the prebuilt pages from mFragments instead of creating new ones in getItem.
	 */
	private class PartitionFragmentsAdapter extends FragmentPagerAdapter {

		public static final int STATE = 0;
		public static final int ZONES = 1;
		public static final int HISTORY = 2;
		public static final int THERMOSTAT = 3;

		public PartitionFragmentsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are intentionally never destroyed
		}

		@Override
		public int getCount() {
			// Must equal the size of mFragments, since getItem indexes it directly.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			// Return the fragment for the current Position
			return mFragments.get(position);
		}

	}
}
