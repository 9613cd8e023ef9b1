package com.calbetro.volumetric.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The pages of a ViewPager, each a fragment implementing IFragmentActivity: the page left is told
 * onStopFragment and the page shown onResumeFragment. It is the pager's adapter and its listener.
 */
public class FragmentPages extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private Fragment[] pages;
	private String[] titles;
	/**
	 * Index of the page last resumed. It starts at 0, the pager's first page, but that page is
	 * only told once resumeCurrent runs.
	 */
	private int currentPage = 0;

	public FragmentPages(FragmentManager fm, ViewPager pager, Fragment[] thePages, String[] theTitles) {
		super(fm);
		pages = thePages;
		titles = theTitles;
		// Both are set here, so a caller need not keep the instance.
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(int position) {
		// The same instances are told stop and resume, so pages[i] must be the fragment the pager
		// shows.
		return pages[position];
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles must have at least as many entries as pages.
		return titles[position];
	}

	/**
	 * Tell the page shown that it is shown, as when its activity resumes.
	 */
	public void resumeCurrent() {
		((IFragmentActivity) pages[currentPage]).onResumeFragment();
	}

	@Override
	public void onPageSelected(int position) {
		((IFragmentActivity) pages[currentPage]).onStopFragment();
		currentPage = position;
		resumeCurrent();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
