package com.calbetro.volumetric.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.calbetro.volumetric.R;

/**
 * Main screen: the Configure, Test, Calibrate and Settings pages, and the menu item that opens
 * ScanActivity.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Kept so onResume can reach the Configure page.
	 */
	private ConfigureFragment configureFragment = new ConfigureFragment();
	private FragmentPages pages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		pages = new FragmentPages(getSupportFragmentManager(), (ViewPager) findViewById(R.id.pager),
			new Fragment[] {configureFragment, new TestFragment(), new CalibrateFragment(), new SettingsFragment()},
			new String[] {"Configure", "Test", "Calibrate", "Settings"});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A config saved, updated or deleted in ConfigEditActivity changed the list the Configure
		// page shows, so its adapter is rebuilt.
		if (configureFragment.getView() != null) {
			configureFragment.loadTableData();
		}
		// Tells the shown page it is shown again after another activity or a pause. FragmentPages
		// does not do this itself.
		pages.resumeCurrent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_scan) {
			startActivity(new Intent(this, ScanActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
