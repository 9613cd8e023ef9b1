/*
 * Hooks a fragment implements to react when it is resumed or stopped.
 */
package com.calbetro.volumetric.activities;

public interface IFragmentActivity
{
	void onResumeFragment();
	void onStopFragment();
}
