/*
 * Edits one named size from the selected config: its fill volume, settle time and topoff. onCreate
 * looks the size up by the "Name" intent extra and wires the three fields, and onResume fills them
 * from the size in the current unit settings. Each field's focus-loss listener parses its text,
 * clamps it, writes it into the size and rewrites the field from the stored value. onBackPressed,
 * which the save button also reaches, checks the limits again and leaves only when none is broken,
 * so one press corrects at most one problem.
 */
package com.calbetro.volumetric.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.UtilityHelper;
import com.calbetro.volumetric.dom.SizeDocument;

public class SizeEditActivity extends ActionBarActivity {

	protected Activity					theActivity = null;
	/**
	 * The size being edited, looked up once in onCreate; each field's listener writes into this
	 * object as soon as that field loses focus.
	 */
	private SizeDocument 				theSize = null;
	private TheApp						theApp = TheApp.theApp;
	
	private EditText					txtFill = null;
	private EditText					txtSettle = null;
	private EditText					txtTopoff = null;
	private TextView					lblFillUnits = null;
	private TextView					lblTopoffUnits = null;
	private Button						btnSave = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_size_edit);
		theActivity = this;
		
		String sizeName = getIntent().getStringExtra("Name");
		// getSizeByName's result is used without a check, so the extra must name a size that
		// exists in the selected config.
		theSize = theApp.selectedConfig.getSizeByName(sizeName);
		setTitle(theSize.getName());
		
		loadContent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		theApp.setBackground(this);
		// Values are reloaded on every resume, so a unit setting changed on another screen shows
		// here when the user returns.
		loadValues();
		txtFill.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtTopoff.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtSettle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
	}
	
	protected void loadContent() {
		
		txtFill = UtilityHelper.findAndSetEditText(getWindow(), R.id.txt_size_fill, "", 5, "");
		txtFill.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double volume = 0.0;
					int minValue;
					// The minimum fill is 3 in imperial units and 90 in metric. Text that won't
					// parse is read as 0, so it is raised to the minimum too: "2,5" in imperial
					// parses to 2.5, is below 3, and is stored as 3 with a warning.
					if(theApp.useImperial) {
						minValue = 3;
					}else{
						minValue = 90;
					}
					try {
						// Commas become points, so a decimal typed with a comma separator still
						// parses.
						volume = Double.parseDouble(txtFill.getText().toString().replaceAll(",", "."));
					} catch (Exception e) {
					}
					if (volume < minValue) {
						Toast.makeText(theActivity, "Please enter a valid Fill volume", Toast.LENGTH_LONG).show();
						volume = minValue;
					}
					theSize.setVolume(volume, theApp.useImperial);
					// The field is rewritten from the size, so it shows the stored value rather
					// than what was typed.
					txtFill.setText(theSize.toFillValue(theApp.useImperial, false));
				}
			}
		});

		lblFillUnits = UtilityHelper.findAndSetTextView(getWindow(), R.id.lbl_size_fill_units, "");

		txtSettle = UtilityHelper.findAndSetEditText(getWindow(), R.id.txt_size_settle, "", 5, "");
		txtSettle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double settle = 0.0;
					try {
						settle = Double.parseDouble(txtSettle.getText().toString().replaceAll(",", "."));
					} catch (Exception e) {
					}
					// Settle is stored first and then read back, so the 51 s cap applies to the
					// stored seconds: 60 is stored, read as 60, reset to 51 and shown as "51.0".
					theSize.setSettleWithSeconds(settle);
					if (theSize.getSettleAsSeconds() > 51) {
						theSize.setSettleWithSeconds(51);
						txtSettle.setText("51.0");
						Toast.makeText(theActivity, "Please enter a time of 51s or less", Toast.LENGTH_LONG).show();
					}
					// Always reformats to one decimal, so "7" is shown as "7.0".
					txtSettle.setText(String.format("%.1f", theSize.getSettleAsSeconds()));
				}
			}
		});
		
		txtTopoff = UtilityHelper.findAndSetEditText(getWindow(), R.id.txt_size_topoff, "", 5, "");
		txtTopoff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double topoff = 0.0;
					try {
						topoff = Double.parseDouble(txtTopoff.getText().toString().replaceAll(",", "."));
					} catch (Exception e) {
					}
					// The typed topoff is stored before the checks, and each check that fails
					// overwrites it. A nonzero topoff needs a nonzero settle time, otherwise it is
					// reset to 0.
					theSize.setTopoff(topoff,theApp.useImperial,theApp.useVolume);
					if (topoff != 0 &&  theSize.getSettleAsSeconds() == 0) {
						theSize.setTopoff(0,theApp.useImperial,theApp.useVolume);
						txtFill.setText(theSize.toFillValue(theApp.useImperial, false));
						Toast.makeText(theActivity, "Please enter a Settle Time before entering a Topoff", Toast.LENGTH_LONG).show();
					}
					// The limit depends on the mode: without useVolume the topoff is a percentage
					// capped at 95; in volume mode it is capped at 200 in imperial units and at
					// 5914 otherwise. The checks test the typed value, not the stored one.
					if ((topoff > 95) && !theApp.useVolume) {
						theSize.setTopoff(95,theApp.useImperial,theApp.useVolume);
						txtSettle.setTop(95);
						Toast.makeText(theActivity, "Please enter a value between 0-95%", Toast.LENGTH_LONG).show();
					}
					if (topoff > 200.0 && theApp.useVolume && theApp.useImperial) {
						theSize.setTopoff(200.0,theApp.useImperial,theApp.useVolume);
						txtSettle.setTop(200);
						Toast.makeText(theActivity, "Please enter a value less than 200oz", Toast.LENGTH_LONG).show();
					}
					if (topoff > 5914.0 && theApp.useVolume && !theApp.useImperial) {
						theSize.setTopoff(5914.0,theApp.useImperial,theApp.useVolume);
						txtSettle.setTop(5914);
						Toast.makeText(theActivity, "Please enter a value less than 5914mL", Toast.LENGTH_LONG).show();
					}
					// The field ends up showing whatever value survived the checks above.
					txtTopoff.setText(theSize.toTopoffValue(theApp.useImperial, theApp.useVolume, false));
				}
			}
		});		
        lblTopoffUnits  = UtilityHelper.findAndSetTextView(getWindow(),R.id.lbl_size_topoff_units, "");
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// just treat save as a back button
				onBackPressed();
			}
		});
	}
	
	public void loadValues() {
		// Both the text and the unit labels follow theApp.useImperial and useVolume.
		txtFill.setText(theSize.toFillValue(theApp.useImperial, false));
		txtSettle.setText(String.format("%.1f",  theSize.getSettleAsSeconds()));
		txtTopoff.setText(theSize.toTopoffValue(theApp.useImperial, theApp.useVolume, false));
		lblFillUnits.setText(theSize.toFillUnits(theApp.useImperial));
		lblTopoffUnits.setText(theSize.toTopoffUnits(theApp.useImperial,theApp.useVolume));
	}
	
	@Override
	public void onBackPressed() {
		// Text that won't parse, such as an emptied field, is read as 0, as the fields' own checks do.
		double settle = 0.0;
		double topoff = 0.0;
		try {
			settle = Double.parseDouble(txtSettle.getText().toString().replaceAll(",","."));
		} catch (Exception e) {
		}
		try {
			topoff = Double.parseDouble(txtTopoff.getText().toString().replaceAll(",","."));
		} catch (Exception e) {
		}
		
		//check settle>0 for topoff here, the save button also lands here
		if (theSize.mSettle == 0&&theSize.mTopoff !=0) {
			// Unlike the branches after it, this check reads the values stored in the size, not
			// the field text.
			theSize.mTopoff = 0;
			txtTopoff.setText("0.0");
			Toast.makeText(theActivity, "Please enter a Settle Time before entering a Topoff", Toast.LENGTH_LONG).show();
		
		//Then check that settle is <= 51
		}else if(settle > 51){
			theSize.setSettleWithSeconds(51);
			txtSettle.setText("51.0");
			Toast.makeText(theActivity,"Please enter a time of 51s or less",Toast.LENGTH_LONG).show();
		//Then check in percentage if topoff > 95
		}else if(topoff > 95 && !theApp.useVolume) {
			theSize.setTopoff(95,theApp.useImperial, theApp.useVolume);
			txtSettle.setTop(95);
			txtTopoff.setText("95.0");
			txtSettle.setText(String.format("%.1f", theSize.getSettleAsSeconds()));
			Toast.makeText(theActivity, "Please enter a value between 0-95%", Toast.LENGTH_LONG).show();
		//Then check in oz if topoff  > 200
		}else if(topoff > 200 && theApp.useVolume && theApp.useImperial){
			theSize.setTopoff(200.0,theApp.useImperial,theApp.useVolume);
			txtSettle.setTop(200);
			txtTopoff.setText("200.00");
			txtSettle.setText(String.format("%.1f",  theSize.getSettleAsSeconds()));
			Toast.makeText(theActivity, "Please enter a value less than 200oz",Toast.LENGTH_LONG).show();
		//Then check in mL if topoff > 5914
		}else if(topoff > 5914 && theApp.useVolume && !theApp.useImperial){
			theSize.setTopoff(5914.0, theApp.useImperial, theApp.useVolume);
			txtSettle.setTop(5914);
			txtTopoff.setText("5914.0");
			txtSettle.setText(String.format("%.1f",  theSize.getSettleAsSeconds()));
			Toast.makeText(theActivity, "Please enter a value less than 5914mL",Toast.LENGTH_LONG).show();
		}else{
			// The activity closes only when every check passes. Clearing focus first fires the
			// focused field's listener, so its last entry is validated and stored before the
			// activity finishes.
			getWindow().getCurrentFocus().clearFocus();
			super.onBackPressed();
		}
		
	}
}
