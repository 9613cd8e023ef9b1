/*
 * Runs the second calibration step: a timed water test that measures flow counts, then turns a
 * user-entered volume into a CPO value sent to the device. The test button starts Water5SecsCS
 * through BlueManager alongside a 5-second progress bar; when the sequence completes,
 * sequenceComplete stores its counts and enables the volume button. That button calls
 * validateInput, which converts the entry to ounces, divides the counts by it, and either sends
 * SetCPOCS directly or asks for confirmation when the result falls outside 10% of 358. Completion
 * of SetCPOCS moves the pager to the third tab.
 */
package com.calbetro.volumetric.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.SetCPOCS;
import com.calbetro.volumetric.btle.StopCS;
import com.calbetro.volumetric.btle.Water5SecsCS;

public class Cal2Fragment extends Fragment implements ISequenceCallback,
	IFragmentActivity 
{

	private View rootView = null;
    private TextView lblTitle;
    private TextView lblDetails;
    private TextView lblUnits;
    private Button btnWater;
    private EditText txtVolume;
    private Button btnTest;

    private BlueManager bm = BlueManager.getInstance();
	private TheApp theApp = TheApp.theApp;
	private ISequenceCallback callback = this;
	/**
	 * Counts reported by the last Water5SecsCS run; zero until a test completes, and the numerator
	 * of the CPO calculation.
	 */
	private int counts = 0;
	private ProgressBar barProgress;
	/**
	 * Set once a water test has finished; onResumeFragment uses it to keep the volume button
	 * disabled until then.
	 */
	private boolean waterCompleted = false;
	private int progressStep = 0;
	/**
	 * 50 steps over 5 seconds gives 5*1000/50 = 100 ms per tick.
	 */
	private int maxStep = 50;
	private int progressDuration = 5; //seconds
	private Handler progressHandler = new Handler();
	/**
	 * Millilitres per US fluid ounce, used to convert a metric entry to ounces.
	 */
	private static double ML_CONVERT = 29.5735;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cal2,
				container, false);

		loadContent();
		onResumeFragment();
		
		return rootView;
	}
     
    protected void loadContent() {
    	lblTitle = (TextView) rootView.findViewById(R.id.lbl_step2_title);
    	lblDetails = (TextView) rootView.findViewById(R.id.lbl_step2_details);
    	lblUnits = (TextView) rootView.findViewById(R.id.lbl_step2_units);
        
        btnWater = (Button) rootView.findViewById(R.id.btn_step2_water);
		btnWater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 validateInput();
			}
			
		});
		
        btnTest = (Button) rootView.findViewById(R.id.btn_step2_test);
		btnTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Visibility of the bar serves as the running flag, so the same button starts or
				 // cancels the test.
				 if (barProgress.getVisibility() == View.VISIBLE) {
					 onStopFragment();
				 } else {
					 progressStep = 0;
					 btnTest.setText("Cancel");
					 barProgress.setMax(maxStep);
					 barProgress.setVisibility(View.VISIBLE);
					 progressHandler.postDelayed(new Runnable() {
						 @Override
						 public void run() {
							 updateProgress();
						 }
					 }, progressDuration*1000/maxStep);
					 // The sequence runs in parallel with the timer; its counts arrive later
					 // through sequenceComplete.
					 bm.processSequence(callback, new Water5SecsCS());
				 }
			}
			
		});
		
        txtVolume = (EditText) rootView.findViewById(R.id.txt_step2_volume);
	    // String.format uses the default locale, so this may show 0,0; validateInput accepts
	    // either separator and treats it as zero volume.
	    txtVolume.setText(String.format("%.1f", 0.0));       

		barProgress = (ProgressBar) rootView.findViewById(R.id.bar_step2);
    }
     

	@Override
	public void onResumeFragment() {
		if (rootView != null) {
			boolean canAct = bm.hasSelectedDevice();
			theApp.setBackground(rootView);
			theApp.setTitleTextColor(lblTitle);
			theApp.setDetailsTextColor(lblDetails);
			// The volume button stays disabled until a water test has produced counts, while the
			// test button needs only a selected device.
			theApp.setButtonEnabled(btnWater, waterCompleted);
			theApp.setButtonEnabled(btnTest, canAct);
			theApp.setupProgress(barProgress);
		    lblUnits.setText(bm.getVolumeUnits());
			if (waterCompleted) {
				waterCompleted = true;
			}
			// IME_ACTION_DONE gives the keyboard a Done action for the volume field.
			txtVolume.setImeOptions(EditorInfo.IME_ACTION_DONE);
			btnTest.requestFocus();
		}
		
	}

	@Override
	public void onStopFragment() {
		if (barProgress.getVisibility() == View.VISIBLE) {
			barProgress.setVisibility(View.GONE);
			progressStep = maxStep;
			// Passing null drops every pending tick before the sequence is terminated and StopCS
			// is sent.
			progressHandler.removeCallbacksAndMessages(null);
			bm.terminateSequence();
			bm.processSequence(callback, new StopCS());
			btnTest.setText("Test Pour");
		}

	}

    private void validateInput() {
		// Stays 0.0 when the text cannot be parsed.
		double enteredValue = 0.0;
        try {
        	// Commas become dots so an entry like 5,5 parses as 5.5.
        	String newstring = txtVolume.getText().toString().replaceAll(",", ".");
        	enteredValue = Double.parseDouble(newstring);
        } catch (Exception e) {
        }
        
        double volOz;
        if (theApp.useImperial) {
            volOz = enteredValue;
        } else {
            // Example: 150 ml / 29.5735 is about 5.07 oz.
            volOz = enteredValue/ML_CONVERT;
        }
			
        // Adding 0.5 before the int cast rounds to nearest: 1790 counts over 5.0 oz gives 358.0 +
        // 0.5, cast to 358. A zero volume gives Infinity, which casts to Integer.MAX_VALUE, or
        // with zero counts NaN, which casts to 0, so both land in the out-of-range branch.
        int CPO = (int)(counts/volOz + 0.5);
        double nomCPO = 358.00;
    	// With nominal 358 the bounds are 322.7 and 394.3, so integer CPO values 323 to 394 pass
    	// without a prompt; the dialogs show the bounds truncated to 322 and 394.
    	double minCPO = 0.9*nomCPO + 0.5;
    	double maxCPO = 1.1*nomCPO + 0.5;
        
        // Values outside 1 to 65535 only show a notice and nothing is sent.
        if ((CPO < 1) || (CPO > 65535)) {
            // out of bounds, warn
        	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
	        dlgAlert.setTitle("Out of range");
	        dlgAlert.setMessage("The entered value for the volume was less than 1 or greater than the maximum");
	        dlgAlert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
	        	});
	        dlgAlert.setCancelable(true);
	        dlgAlert.create().show();
        } else if (CPO < minCPO) {
            // beneath min, warn
	        final int finalCPO = CPO;  // to accommodate anonymous inner class for dialog

        	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
	        dlgAlert.setTitle("Below Expected Minimum");
	        dlgAlert.setMessage(String.format("Calculated CPO %d is below the expected minimum %d. " +
	        		          "Do you still wish to use it?", CPO, (int)minCPO));
	        dlgAlert.setPositiveButton("YES",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
				        // Confirming sends the out-of-bounds value anyway and mirrors it in
				        // bm.cpo; NO leaves the entry for editing.
				        bm.processSequence(callback, new SetCPOCS(finalCPO));
				        bm.cpo = finalCPO;
					}
	        	});
	        
	        dlgAlert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			        	//do nothing, stay on the form
					}
	        	});
	        
	        dlgAlert.setCancelable(true);
	        dlgAlert.create().show();
        } else if (CPO > maxCPO) {
            // above maximum, warn
	        final int finalCPO = CPO;  // to accommodate anonymous inner class for dialog

        	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
	        dlgAlert.setTitle("Above Expected Maximum");
	        dlgAlert.setMessage(String.format("Calculated CPO %d is above the expected maximum %d. " +
	        		          "Do you still wish to use it?", CPO, (int)maxCPO));
	        dlgAlert.setPositiveButton("YES",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        bm.processSequence(callback, new SetCPOCS(finalCPO));
				        bm.cpo = finalCPO;
					}
	        	});

	        dlgAlert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			        	//do nothing, stay on the form
					}
	        	});
	        
	        dlgAlert.setCancelable(true);
	        dlgAlert.create().show();
        } else {
            // good enough, set it
	        bm.processSequence(callback, new SetCPOCS(CPO));
	    	bm.cpo = CPO;
        }

	}

	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) {
		if (cs instanceof Water5SecsCS) {
			Water5SecsCS waterCS = (Water5SecsCS)cs;
			// The counts are kept on BlueManager as waterCount and locally for validateInput.
			bm.waterCount = waterCS.counts;
			counts = waterCS.counts;
			waterCompleted = true;
			// Button and focus changes are posted with runOnUiThread so they run on the UI thread,
			// whatever thread reports completion.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnWater.setEnabled(true);
					txtVolume.requestFocus();
				}
			});
		} else if (cs instanceof SetCPOCS) {
			// Moves to tab index 2 only after the device has completed SetCPOCS.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// move to the next tab
					((CalibrateActivity)getActivity()).mViewPager.setCurrentItem(2, true);
				}
			});
		}
	}

	public void updateProgress() {
		// Each tick advances one step and reschedules itself only while below maxStep, ending
		// after 50 ticks.
		progressStep++;
		// Any exception, such as getActivity() returning null after detach, is swallowed and ends
		// the tick chain.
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
				barProgress.setVisibility(View.GONE);
				btnTest.setText("Test Pour");
				// The volume button is enabled here directly, in addition to the enable done in
				// sequenceComplete.
				btnWater.setEnabled(true);
			}
		} catch (Exception e) {
			
		}
	}

}
