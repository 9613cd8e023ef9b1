/*
 * Shows the selected device's valve, model and protocol versions, plus the calibration values that
 * apply to its protocol, and opens the matching calibration screen. A protocol of exactly 904
 * opens CalibrateBasicActivity, and any other value opens CalibrateActivity. The start button is
 * hidden when no device is selected or when the protocol is 900 or lower.
 */
package com.calbetro.volumetric.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.BlueManager;

public class CalibrateFragment extends Fragment implements IFragmentActivity
{
	private View rootView = null;

	private Button btnStart = null;
	private View viewOne;
	private View viewTwo;
	private View viewThree;
	private TextView lblValve;
	private TextView lblModel;
	private TextView lblProtocol;
	private TextView lblOne;
	private TextView lblTwo;
	private TextView lblThree;
	private TextView lblOneTitle;
	private TextView lblTwoTitle;
	private TextView lblThreeTitle;
	
	private TheApp theApp = TheApp.theApp;
	private BlueManager bm = BlueManager.getInstance();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_calibrate, container, false);
		loadContent();
		onResumeFragment();
		return rootView;
	}
	
	protected void loadContent()
	{
		btnStart = (Button) rootView.findViewById(R.id.btn_cal_start);
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only protocol 904 opens the basic ratio-factor screen; 901 to 903 show a ratio
				// factor on this page but open CalibrateActivity.
				if(bm.protocol == 904)
				{
					Intent theIntent = new Intent(v.getContext(), CalibrateBasicActivity.class);
					startActivity(theIntent);
				}
				else
				{
					Intent theIntent = new Intent(v.getContext(), CalibrateActivity.class);
					startActivity(theIntent);
				}
			}
		});

		viewOne = rootView.findViewById(R.id.view_cal_one);
		viewTwo = rootView.findViewById(R.id.view_cal_two);
		viewThree = rootView.findViewById(R.id.view_cal_three);
		lblValve = (TextView)rootView.findViewById(R.id.lbl_cal_valve);
		lblModel = (TextView)rootView.findViewById(R.id.lbl_cal_model);
		lblProtocol = (TextView)rootView.findViewById(R.id.lbl_cal_protocol);
		lblOne = (TextView)rootView.findViewById(R.id.lbl_cal_one);
		lblTwo = (TextView)rootView.findViewById(R.id.lbl_cal_two);
		lblThree = (TextView)rootView.findViewById(R.id.lbl_cal_three);
		lblOneTitle = (TextView)rootView.findViewById(R.id.lbl_cal_one_title);
		lblTwoTitle = (TextView)rootView.findViewById(R.id.lbl_cal_two_title);
		lblThreeTitle = (TextView)rootView.findViewById(R.id.lbl_cal_three_title);
	}
	
	@Override
	public void onResumeFragment()
	{
		// Also called from onCreateView; until the view is inflated rootView is null and nothing
		// is set.
		if(rootView != null)
		{
			theApp.setBackground(rootView);
			boolean canAct = bm.hasSelectedDevice();
			btnStart.setVisibility(canAct ? View.VISIBLE : View.GONE);
			theApp.setButtonEnabled(btnStart, canAct);
			if(!canAct)
			{
				// With no device, every value label shows the no_dongle string and all three value
				// panels are hidden.
				viewOne.setVisibility(View.GONE);
				viewTwo.setVisibility(View.GONE);
				viewThree.setVisibility(View.GONE);
				lblValve.setText(R.string.no_dongle);
				lblModel.setText(R.string.no_dongle);
				lblProtocol.setText(R.string.no_dongle);
			}
			else
			{
				// All panels are hidden first, so panels shown for an earlier device or protocol
				// do not stay visible; only the ones for the current protocol are shown again
				// below.
				viewOne.setVisibility(View.GONE);
				viewTwo.setVisibility(View.GONE);
				viewThree.setVisibility(View.GONE);
				lblValve.setText(bm.getDisplayValveVersion());
				lblModel.setText(bm.getDisplayModel());
				lblProtocol.setText(bm.getDisplayProtocolVersion());
				// Protocol bands: 900 or lower offers no calibration; 901 to 904 shows only the
				// ratio factor in panel one; above 904 shows CPO, non-carb and OPP in all three
				// panels.
				if(bm.protocol <= 900)
					btnStart.setVisibility(View.GONE);
				else if(bm.protocol <= 904)
				{
					lblOneTitle.setText("Ratio factor");
					lblOne.setText(bm.getDisplayRatioFactor());
					viewOne.setVisibility(View.VISIBLE);
				}
				else
				{
					lblOneTitle.setText("CPO");
					lblOne.setText(bm.getDisplayCPO());
					lblTwo.setText(bm.getDisplayNonCarb());
					lblThree.setText(bm.getDisplayOPP());
					viewOne.setVisibility(View.VISIBLE);
					viewTwo.setVisibility(View.VISIBLE);
					viewThree.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onStopFragment()
	{
	}
	
}
