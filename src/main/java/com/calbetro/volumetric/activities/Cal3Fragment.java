/*
 * Drives the third calibration step: a timed test pour, then entry of the measured volume, which
 * becomes a fixed-point OPP value sent to the selected device. Tapping the test button runs two
 * six-second purge cycles through BlueManager while a Handler fills a progress bar over the same
 * twelve seconds. The second StopCS completion, or the bar reaching its end, enables the syrup
 * button. That button converts the volume to ounces and then to OPP, asks for confirmation outside
 * ±10% of nominal, and sends SetOPPCS, whose completion finishes the host activity.
 */
package com.calbetro.volumetric.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.calbetro.volumetric.btle.PurgeCS;
import com.calbetro.volumetric.btle.SetOPPCS;
import com.calbetro.volumetric.btle.StopCS;

public class Cal3Fragment extends Fragment implements ISequenceCallback, IFragmentActivity
{
	private View rootView = null;
	private Button btnSyrup = null;
	private Button btnTest = null;
	private EditText txtVolume = null;

	private ProgressBar barProgress = null;
	private TextView lblTitle = null;
	private TextView lblDetails = null;
	private TextView lblUnits = null;
	
	private BlueManager bm = BlueManager.getInstance();
	private TheApp theApp = TheApp.theApp;
	private ISequenceCallback callback = this;
	
	/**
	 * Number of purge cycles already finished in the current test pour; sequenceComplete starts a
	 * second cycle only while it is 0.
	 */
	private int countStep = 0;
	/**
	 * Set when the second purge completes; onResumeFragment uses it to decide whether the syrup
	 * button is enabled.
	 */
	private boolean syrupCompleted = false;
	private int progressStep = 0;
	/**
	 * The bar advances every progressDuration * 1000 / maxStep ms, i.e. 12 * 1000 / 50 = 240 ms,
	 * so 50 steps span the 12 seconds of two six-second purges.
	 */
	private int maxStep = 50;
	private int progressDuration = 12;
	private Handler progressHandler = new Handler();

	/**
	 * Millilitres per US fluid ounce, used to turn a metric volume into ounces.
	 */
	static private double ML_CONVERT = 29.5735;   

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_cal3, container, false);
		loadContent();
		// Applies the device-dependent state once the views exist; onResumeFragment does nothing
		// while rootView is still null.
		onResumeFragment();

		return rootView;
	}
	
	protected void loadContent()
	{
		lblTitle = (TextView) rootView.findViewById(R.id.lbl_step3_title);
		lblDetails = (TextView) rootView.findViewById(R.id.lbl_step3_details);
		lblUnits = (TextView) rootView.findViewById(R.id.lbl_step3_units);
		
		btnSyrup = (Button) rootView.findViewById(R.id.btn_step3_syrup);
		btnSyrup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				validateInput();
			}
		});
		btnSyrup.setEnabled(false);

		btnTest = (Button) rootView.findViewById(R.id.btn_step3_test);
		btnTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A visible bar means a pour is running, so the same button acts as Cancel.
				if(barProgress.getVisibility() == View.VISIBLE)
					onStopFragment();
				else
				{
					// Reset both counters so a new pour starts from the first purge and an empty
					// bar.
					countStep = 0;
					progressStep = 0;
					btnTest.setText("Cancel");
					barProgress.setMax(maxStep);
					barProgress.setVisibility(View.VISIBLE);
					progressHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateProgress();
						}
					}, progressDuration * 1000 / maxStep);
			    	// First purge; the delayed runnable ends it after 6000 ms with StopCS, and
			    	// that StopCS completion starts the second cycle in sequenceComplete.
			    	bm.processSequence(callback, new PurgeCS());
			    	progressHandler.postDelayed(new Runnable() {
						public void run() {
							bm.terminateSequence();
					    	bm.processSequence(callback, new StopCS());		
						}
					}, 6000);
				}
			}
		});
		
		txtVolume = (EditText)rootView.findViewById(R.id.txt_step3_volume);
		txtVolume.setText(String.format("%.1f",0.0));

		barProgress = (ProgressBar) rootView.findViewById(R.id.bar_step3);
	}
	
	@Override
	public void onResumeFragment()
	{
		if(rootView != null)
		{
			boolean canAct = bm.hasSelectedDevice();
			theApp.setBackground(rootView);
			theApp.setTitleTextColor(lblTitle);
			theApp.setDetailsTextColor(lblDetails);
			// Syrup stays disabled until a pour has finished in this fragment, and the test pour
			// needs a selected device.
			theApp.setButtonEnabled(btnSyrup, syrupCompleted);
			theApp.setButtonEnabled(btnTest, canAct);
			theApp.setupProgress(barProgress);
			lblUnits.setText(bm.getVolumeUnits());
			txtVolume.setImeOptions(EditorInfo.IME_ACTION_DONE);

			if(syrupCompleted)
				syrupCompleted = true;
			btnTest.requestFocus();
		}
	}
	
	@Override
	public void onStopFragment()
	{
		if(barProgress.getVisibility() == View.VISIBLE)
		{
			barProgress.setVisibility(View.GONE);
			progressStep = maxStep;
			// Passing null drops every pending progress tick and the pending 6-second stop, so
			// nothing restarts after cancel; progressStep = maxStep marks the bar as done.
			progressHandler.removeCallbacksAndMessages(null);
			bm.terminateSequence();
			// This StopCS is sent with null as its callback, unlike the stops inside a pour, which
			// pass this fragment.
			bm.processSequence(null, new StopCS());		
			btnTest.setText("Test Pour");
		}
	}
	
	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) 
	{
		if(cs instanceof StopCS)
		{
			// First StopCS of a pour: count it and run the second purge with the same 6000 ms
			// stop; the second StopCS falls to the else branch.
			if(countStep == 0)
			{
				countStep++;
		    	bm.processSequence(callback, new PurgeCS());
		    	progressHandler.postDelayed(new Runnable() {
					public void run() {
						bm.terminateSequence();
				    	bm.processSequence(callback, new StopCS());		
					}
				}, 6000);
			}
			else
			{
				syrupCompleted = true;
				// The UI changes go through runOnUiThread so they run on the main thread,
				// whichever thread delivers the callback.
				getActivity().runOnUiThread(new Runnable() {   
					public void run() 
					{
						btnSyrup.setEnabled(true);
						txtVolume.requestFocus();
					}
				});
			}
		}
		else if (cs instanceof SetOPPCS)
			getActivity().finish();
	}
	
	/**
	 * Called by the Handler every 240 ms: bumps progressStep, pushes it to the bar on the UI
	 * thread, and reschedules itself until maxStep, then restores the idle state and enables
	 * syrup.
	 */
	public void updateProgress() 
	{
		progressStep++;
		try 
		{
			getActivity().runOnUiThread(new Runnable() {   
				public void run() {
					barProgress.setProgress(progressStep);
				}
			});
			if(progressStep < maxStep)
				progressHandler.postDelayed(new Runnable() {
		            public void run() {
		            	updateProgress();
		            }
		        }, progressDuration * 1000 / maxStep);
			else
			{
				// Last tick (progressStep == 50): hide the bar and reset the button text, so the
				// next tap starts a new pour rather than cancelling.
				barProgress.setVisibility(View.GONE);
				btnTest.setText("Test Pour");
				btnSyrup.setEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	private void validateInput()
	{
		double enteredValue = 0;
		try
		{
			// A comma decimal separator is accepted by turning it into a dot; text that still
			// fails to parse leaves enteredValue at 0, which gives OPP 0 and the out-of-range
			// dialog.
			String tempStr = txtVolume.getText().toString().replaceAll(",", ".");
			enteredValue = Double.parseDouble(tempStr);
		}
		catch(Exception e){}
		double volOz;
		if(theApp.useImperial)
			volOz = enteredValue;
		else
			volOz = enteredValue / ML_CONVERT;
		// Example: 6.0 oz (about 177.4 ml) gives calcOPP = 6.0 / 80 = 0.075, and OPP = (int)(0.075
		// * 4096 + 0.5) = (int)307.7 = 307.
		double calcOPP = volOz / 80.0;
		// Fixed-point OPP in 1/4096 units, rounded
		final int OPP = (int)(calcOPP * 4096.0 + 0.5);
		// The accepted band is ±10% of 0.074, i.e. 0.0666 to 0.0814, about 5.33 to 6.51 oz; it is
		// checked on the unrounded calcOPP, and values outside it need confirmation.
		double nomOPP = 0.074;
		double minOPP = nomOPP * 0.9;
		double maxOPP = nomOPP * 1.1;
		// OPP must fit 1..65535; with the rounding this rejects zero, negative volumes, volumes
		// below about 0.0098 oz, and volumes from about 1280 oz up, with no way to override.
		if((OPP < 1) || (OPP > 65535))
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle("Out of range");
			dlgAlert.setMessage("The entered value for the volume was less than 1 or greater than the maximum");
			dlgAlert.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
		else if(calcOPP < minOPP)
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle("Below Expected Minimum");
			dlgAlert.setMessage(String.format("Calculated OPP %.4f is below the expected minimum %.4f. Do you still wish to use it?", calcOPP, minOPP));
			dlgAlert.setPositiveButton("YES", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Confirming sends the value anyway and records it in bm.opp; NO or dismissing
					// the dialog leaves the device untouched.
					bm.processSequence(callback, new SetOPPCS(OPP));
					bm.opp = OPP;
				}
			});
			dlgAlert.setNegativeButton("NO", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
		else if(calcOPP > maxOPP)
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle("Above Expected Maximum");
			dlgAlert.setMessage(String.format("Calculated OPP %.4f is above the expected maximum %.4f. Do you still wish to use it?", calcOPP, maxOPP));
			dlgAlert.setPositiveButton("YES", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					bm.processSequence(callback, new SetOPPCS(OPP));
					bm.opp = OPP;
				}
			});
			dlgAlert.setNegativeButton("NO", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}
		else
		{
			// In band: sent without asking; the SetOPPCS completion then finishes the activity
			// through sequenceComplete.
			bm.processSequence(callback, new SetOPPCS(OPP));
			bm.opp = OPP;
		}
 	}
	
}
