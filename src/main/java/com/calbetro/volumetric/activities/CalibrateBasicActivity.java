/*
 * Lets the user pick a ratio factor for the device and save it, alongside a water-run button and a
 * press-and-hold pour button. Each resume rebuilds the factor list and reads the device's old
 * memory table with ReadOldMemoryCS, keeping the buttons disabled until that read completes and a
 * ConfigDocument is built from it. Saving sends SetRatioFactorCS, and its completion writes the
 * ConfigDocument's old bytes back with WriteOldMemoryCS, so the save relies on the earlier read.
 * selectedFactor is shared by the list adapter, which highlights and changes it, and the save
 * button, which sends it.
 */
package com.calbetro.volumetric.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.Pour5SecsCS;
import com.calbetro.volumetric.btle.ReadOldMemoryCS;
import com.calbetro.volumetric.btle.SetRatioFactorCS;
import com.calbetro.volumetric.btle.StopCS;
import com.calbetro.volumetric.btle.Water5SecsCS;
import com.calbetro.volumetric.btle.WriteOldMemoryCS;
import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.list.FactorListItemHolder;

import java.util.ArrayList;
import java.util.List;

public class CalibrateBasicActivity extends ActionBarActivity implements ISequenceCallback 
{
	protected Activity theActivity = null;
	private ListView mListView;
	private InnerListAdapter mListAdapter;

	private Button btnFactor;
	private Button btnWater;
	private Button btnCancel;

	private TheApp theApp = TheApp.theApp;
	private BlueManager bm = BlueManager.getInstance();
	/**
	 * Starts at the factor BlueManager currently holds, so the list opens with it highlighted and
	 * scrolled into view.
	 */
	private int selectedFactor = bm.ratioFactor;
	private ISequenceCallback callback = this;
	private boolean isLoading = false;
	
	/**
	 * Null until the first ReadOldMemoryCS completes; the save path dereferences it, and the
	 * factor button stays disabled while loading.
	 */
	private ConfigDocument theConfig = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_calibrate);
		theActivity = this;
		loadContent();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		theApp.setBackground(this);

		// Enabled here, then disabled again by loadTableData's delayed runnable until the memory
		// read finishes.
		theApp.setButtonEnabled(btnFactor, true);
		theApp.setButtonEnabled(btnWater, true);
		theApp.setButtonEnabled(btnCancel, true);
		
		loadTableData();
	}

	protected void loadContent() 
	{
		mListView = (ListView)theActivity.findViewById(R.id.lst_factors);
		mListView.setItemsCanFocus(false);

		btnFactor = (Button) findViewById(R.id.btn_cal_factor);
		btnFactor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the factor is sent here; the memory write-back happens when
				// SetRatioFactorCS completes, and the toast shows before either has finished.
				bm.processSequence(callback, new SetRatioFactorCS(selectedFactor));
				Toast.makeText(theActivity, "Ratio Factor Saved. ", Toast.LENGTH_LONG).show();
			}
		});

		btnWater = (Button) findViewById(R.id.btn_cal_water);
		btnWater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bm.processSequence(callback, new Water5SecsCS());
			}
		});

		btnCancel = (Button) findViewById(R.id.btn_cal_cancel);
		// This button works as a hold-to-pour control: ACTION_DOWN starts Pour5SecsCS and
		// ACTION_UP ends it with StopCS. Returning true consumes every event, so the pressed look
		// is set by hand.
		btnCancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View btn, MotionEvent theMotion) {
				switch (theMotion.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					btn.setPressed(true);
					bm.processSequence(callback, new Pour5SecsCS());
					break;
				case MotionEvent.ACTION_UP:
					btn.setPressed(false);
					bm.terminateSequence();
					bm.processSequence(callback, new StopCS());
					break;
				}
				return true;
			} 
		});
	}

	public void loadTableData()
	{
		mListAdapter = new InnerListAdapter(theActivity);
		mListView.setAdapter(mListAdapter);
		// Runs 50 ms after the adapter is set. The scroll index is selectedFactor - 40 because the
		// list starts at factor 40; for example, factor 64 sits at index 24.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.smoothScrollToPositionFromTop(selectedFactor - 40, 5);
				isLoading = true;
				// All buttons stay disabled while the memory table is read; sequenceComplete
				// re-enables them.
				bm.processSequence(callback, new ReadOldMemoryCS());
				btnFactor.setText("Loading...");
				btnFactor.setEnabled(false);
				btnWater.setEnabled(false);
				btnCancel.setEnabled(false);
			}
		}, 50);
	}
	
	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) 
	{
		// The read has finished: keep its table as a ConfigDocument for the later write-back.
		if(cs instanceof ReadOldMemoryCS)
		{
			ReadOldMemoryCS memCS = (ReadOldMemoryCS)cs;
			theConfig = new ConfigDocument(memCS.memTable);
			runOnUiThread(new Runnable(){
				public void run(){
					btnFactor.setText("Set Factor");
					btnFactor.setEnabled(true);
					btnWater.setEnabled(true);
					btnCancel.setEnabled(true);
				}
			});
		}
		else if(cs instanceof SetRatioFactorCS)
		{
			// Second half of a save: once the factor is set, the old memory bytes held by
			// theConfig are written back.
			bm.processSequence(callback, new WriteOldMemoryCS(theConfig.getOldBytes()));
		} 
	}
	
	@Override
	public void onBackPressed() 
	{
		// Leaving the screen ends whatever sequence is running, such as a held pour, and sends a
		// final StopCS with a null callback.
		bm.terminateSequence();
		bm.processSequence(null, new StopCS());
		super.onBackPressed();
	}
	
	/**
	 * Lists factors 40 to 226 inclusive (187 rows), shown as value / 8 to three decimals (40 →
	 * 5.000, 226 → 28.250), with the selected one highlighted.
	 */
	class InnerListAdapter extends BaseAdapter
	{
		private List<Integer> mSortedItems;
		private LayoutInflater mInflater;
		private Context mContext;

		public InnerListAdapter(Context context) 
		{
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			mSortedItems = new ArrayList<Integer>();
			for(int value=40; value<=226; value++)
				mSortedItems.add(value);
		}

		@Override
		public int getCount() {
			return mSortedItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mSortedItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			FactorListItemHolder holder;
			// View-holder reuse: a recycled row already carries its holder in the tag, so only new
			// rows are inflated and looked up.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.factor_list_item, parent, false);
				holder = new FactorListItemHolder();
				holder.backgroundView = convertView.findViewById(R.id.factor_view);
				holder.lblName = (TextView) convertView.findViewById(R.id.factor_item_name);
				convertView.setTag(holder);
			} 
			else 
				holder = (FactorListItemHolder)convertView.getTag();

			Integer theFactor = (Integer) getItem(position);
			// theFactor is unboxed here, so this compares values, not Integer identity.
			if(theFactor == selectedFactor)
				theApp.setSelectedBackground(holder.backgroundView);
			else
				holder.backgroundView.setBackgroundColor(Color.WHITE);

			holder.lblName.setText(String.format("%.03f", theFactor / 8.0));
			// The row's value is kept on the holder so the click listener can read it back through
			// the view's tag.
			holder.theValue = theFactor;
			convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) 
				{
					FactorListItemHolder holder = (FactorListItemHolder)arg0.getTag();
					selectedFactor = holder.theValue;
					// Redraws every visible row so the highlight moves to the new choice.
					mListAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}
	
}
