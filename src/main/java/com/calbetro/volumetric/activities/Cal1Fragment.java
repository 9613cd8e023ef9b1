/*
 * Runs the first calibration step, a timed conditioning cycle: pressing the start button launches
 * a 90-second progress bar and a chain of Pour5SecsCS sequences through BlueManager. Each pour
 * completion reported to sequenceComplete schedules the next pour after 2 seconds until twelve
 * have finished, then a purge and, 6 seconds later, a stop. The progress timer and the pour chain
 * are not linked; both post to the shared progressHandler, so onStopFragment can clear all pending
 * work on it at once. When the timer reaches maxStep it hides the bar and switches the pager to
 * the test-pour tab.
 */
package com.calbetro.volumetric.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.Pour5SecsCS;
import com.calbetro.volumetric.btle.PurgeCS;
import com.calbetro.volumetric.btle.StopCS;

public class Cal1Fragment extends Fragment implements ISequenceCallback,
	IFragmentActivity 
{
	private View rootView = null;
    private TextView lblTitle;
    private TextView lblDetails;
    private Button btnStart;
    private BlueManager bm = BlueManager.getInstance();
	private TheApp theApp = TheApp.theApp;
	private ISequenceCallback callback = this;
	/**
	 * Counts completed Pour5SecsCS sequences in the current run; it is reset on start and cancel,
	 * and the twelfth triggers the purge.
	 */
	private int pourCount = 0;
	private int progressStep = 0;
	/**
	 * With maxStep 90 and progressDuration 90 seconds, each progress tick is 90*1000/90 = 1000 ms.
	 */
	private int maxStep = 90;
	private int progressDuration = 90; //seconds
	private ProgressBar barProgress;
	private Handler progressHandler = new Handler();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cal1,
				container, false);

		loadContent();
		onResumeFragment();
		
		return rootView;
	}
     
    protected void loadContent() {
    	lblTitle = (TextView) rootView.findViewById(R.id.lbl_step1_title);
    	lblDetails = (TextView) rootView.findViewById(R.id.lbl_step1_details);
        
        btnStart = (Button) rootView.findViewById(R.id.btn_step1_start);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // The bar's visibility doubles as the running flag: visible means a cycle is
				 // active, so the same button cancels it.
				 if (barProgress.getVisibility() == View.VISIBLE) {
					 onStopFragment();
				 } else {
					 pourCount = 0;
					 progressStep = 0;
					 btnStart.setText("Cancel");
					 barProgress.setMax(maxStep);
					 barProgress.setVisibility(View.VISIBLE);
					 progressHandler.postDelayed(new Runnable() {
						 @Override
						 public void run() {
							 updateProgress();
						 }
					 }, progressDuration*1000/maxStep);
					 // Only the first pour starts here; each later pour is scheduled from
					 // sequenceComplete.
					 bm.processSequence(callback, new Pour5SecsCS());
				 }
			}
			
		});
		
		barProgress = (ProgressBar) rootView.findViewById(R.id.bar_step1);
    }
     

	@Override
	public void onResumeFragment() {
		if (rootView != null) {
			boolean canAct = bm.hasSelectedDevice();
			theApp.setBackground(rootView);
			theApp.setTitleTextColor(lblTitle);
			theApp.setDetailsTextColor(lblDetails);
			theApp.setButtonEnabled(btnStart, canAct);
			theApp.setupProgress(barProgress);
		}
	}

	@Override
	public void onStopFragment() {
		if (barProgress.getVisibility() == View.VISIBLE) {
			pourCount = 0;
			barProgress.setVisibility(View.GONE);
			progressStep = maxStep;
			// Passing null removes every pending runnable on this handler, so progress ticks and
			// any scheduled pour, purge or stop are dropped before StopCS is sent.
			progressHandler.removeCallbacksAndMessages(null);
			bm.terminateSequence();
			bm.processSequence(callback, new StopCS());
			btnStart.setText("Start Conditioning");
		}
	}

	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) {
		
        // Only pour completions drive the cycle; completions of PurgeCS or StopCS fall through
        // with no action.
        if (cs instanceof Pour5SecsCS) {
        	pourCount++;
        	// If each pour takes 5 seconds, twelve pours with eleven 2-second gaps plus the
        	// 2-second wait and 6-second purge come to 60 + 22 + 8 = 90 seconds, matching
        	// progressDuration.
        	if (pourCount == 12) { 
	        	// wait, then purge
	        	progressHandler.postDelayed(new Runnable() {
	        		@Override
	        		public void run() {
	        			bm.processSequence(callback, new PurgeCS());
	        			
	        			progressHandler.postDelayed(new Runnable() {
	        				@Override
	        				public void run() {
	        					// The purge is cut off after 6 seconds by terminating it and
	        					// sending StopCS.
	        					bm.terminateSequence();
	        					bm.processSequence(callback, new StopCS());
	        				}
	        			}, 6*1000);
	        		}
	        	}, 2*1000);
	        	
        		
        	} else {
	        	// wait, then pour again
	        	progressHandler.postDelayed(new Runnable() {
	        		@Override
	        		public void run() {
	        			bm.processSequence(callback, new Pour5SecsCS());
	        		}
	        	}, 2*1000);
	        	
        	}
        	
    	}
    	
	}

	public void updateProgress() {
		// Each tick advances one step and reschedules itself only while below maxStep, so the
		// chain ends on its own after 90 ticks.
		progressStep++;
		// Any exception, such as getActivity() returning null after the fragment detaches, is
		// swallowed and ends the tick chain.
		try {
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						barProgress.setProgress(progressStep); 
					}
			});
			if (progressStep < maxStep) {
				progressHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateProgress();
					}
				}, progressDuration*1000/maxStep);
			} else {
				// On the final tick the button reverts to its start label before the pager moves
				// to tab index 1.
				barProgress.setVisibility(View.GONE);
				btnStart.setText("Start Conditioning");
				// go to Test pour tab
				((CalibrateActivity)getActivity()).mViewPager.setCurrentItem(1, true);
			}
		} catch (Exception e) {
			
		}
	}
	

}
