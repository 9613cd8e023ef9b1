/*
 * Manual test screen that drives the valve through the shared BlueManager. Water and Pour each
 * start one sequence on click. Cancel and Purge are hold-to-run: pressing starts a sequence, and
 * releasing drops it and sends a stop sequence. The buttons are enabled only while a device is
 * selected. When the water sequence completes, its count is stored on the manager and shown in the
 * label.
 */
package com.calbetro.volumetric.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.Pour5SecsCS;
import com.calbetro.volumetric.btle.PourCS;
import com.calbetro.volumetric.btle.PurgeCS;
import com.calbetro.volumetric.btle.StopCS;
import com.calbetro.volumetric.btle.Water5SecsCS;

public class TestFragment extends Fragment implements ISequenceCallback, IFragmentActivity {
	
	private View 			rootView = null;
	private Button			btnWater;
	private Button			btnPour;
	private Button			btnPurge;
	private Button			btnCancel;
	private TextView		lblWater = null;
	private BlueManager		bm = BlueManager.getInstance();
	private TheApp			theApp = TheApp.theApp;
	
	/**
	 * Holds the fragment itself, so the anonymous listeners can pass it as the sequence callback.
	 */
	private ISequenceCallback	callback = this;
	private Handler				mHandler = new Handler();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_test, container, false);
		loadContent();
		// Runs after loadContent, which assigns the buttons, so the enabled state is correct on
		// the first display.
		onResumeFragment();
		return rootView;
	}
	
	protected void loadContent() {
		btnWater = (Button) rootView.findViewById(R.id.btn_test_water);
		btnWater.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				bm.processSequence(callback, new Water5SecsCS());
			}
		});
		btnPour = (Button) rootView.findViewById(R.id.btn_test_pour);
		btnPour.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				bm.processSequence(callback, new Pour5SecsCS());
			}
		});
		btnCancel = (Button) rootView.findViewById(R.id.btn_test_cancel);
		btnCancel.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(final View btn, MotionEvent theMotion) {
				switch (theMotion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn.setPressed(true);
					// Pressing this button starts a pour, not a cancel, and the pour runs until
					// the finger lifts.
					bm.processSequence(callback, new PourCS());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					btn.setPressed(false);
					// The running sequence is dropped before StopCS is queued, so the stop is not
					// held behind the pour.
					bm.terminateSequence();
					bm.processSequence(callback, new StopCS());
					break;
				}
				// Returning true consumes the touch, so the button's own click handling never sees
				// these events.
				return true;
			}
		});
		btnPurge = (Button) rootView.findViewById(R.id.btn_test_purge);
		btnPurge.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(final View btn, MotionEvent theMotion) {
				switch (theMotion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn.setPressed(true);
					bm.processSequence(callback, new PurgeCS());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					bm.terminateSequence();
					bm.processSequence(callback, new StopCS());
					btn.setPressed(false);
					break;
				}
				// Unlike the Cancel listener, this returns false, so the button's own touch
				// handling still runs after it.
				return false;
			}
		});
		lblWater = (TextView) rootView.findViewById(R.id.lbl_water_count);
		// The label stays blank until a positive water count exists.
		if ( bm.waterCount > 0){
		lblWater.setText( bm.getDisplayWaterCount());
		}
		else{
			lblWater.setText("");
		}
	}

	@Override
	public void onResumeFragment() {
		if (rootView != null) {
			boolean canAct = bm.hasSelectedDevice();
			theApp.setBackground(rootView);
			theApp.setButtonEnabled(btnWater, canAct);
			theApp.setButtonEnabled(btnPour, canAct);
			theApp.setButtonEnabled(btnCancel, canAct);
			theApp.setButtonEnabled(btnPurge, canAct);
		}
	}
	
	@Override
	public void onStopFragment() {	
	}

	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) {
		if (cs instanceof Water5SecsCS) {
			btnWater.setPressed(false);
			final Water5SecsCS waterCS = (Water5SecsCS) cs;
			// The count is kept on the manager, so loadContent can show it again when this view is
			// recreated.
			bm.waterCount = waterCS.counts;
			// The screen may have been left while the run went on.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lblWater.setText(bm.getDisplayWaterCount());
					}
				});
			}
		}
	}

}
