package com.calbetro.volumetric.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.calbetro.volumetric.R;

/**
 * Three-step calibration: the Cal1, Cal2 and Cal3 pages, which move the pager on themselves.
 */
public class CalibrateActivity extends ActionBarActivity {

	/**
	 * Public so the pages can turn the pager themselves; the tests also read its current item.
	 */
	public ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibrate);

		mViewPager = (ViewPager) findViewById(R.id.cal_pager);
		// The adapter hooks itself to the pager. Titles pair with pages by index, so keep both
		// arrays the same length and order.
		new FragmentPages(getSupportFragmentManager(), mViewPager,
			new Fragment[] {new Cal1Fragment(), new Cal2Fragment(), new Cal3Fragment()},
			new String[] {"Conditioning", "Water", "Syrup"});
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen stops a pour that one of its pages still runs.
		for (Fragment page : getSupportFragmentManager().getFragments()) {
			// getFragments can hold null slots. The cast needs every page to implement
			// IFragmentActivity.
			if (page != null)
				((IFragmentActivity) page).onStopFragment();
		}
		super.onDestroy();
	}
}
