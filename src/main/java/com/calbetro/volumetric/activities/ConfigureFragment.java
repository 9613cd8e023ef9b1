/*
 * Lists the configurations stored in the app and opens the editor for one when its row is tapped.
 * The load button reads the valve's memory over BLE, using the old or new layout by protocol,
 * builds a config named "Valve" from the returned bytes and opens the editor with it. While a read
 * runs, isLoading blocks row taps and the button stays disabled until the result arrives. Calls to
 * onResumeFragment enable the load button only when a device is selected.
 */
package com.calbetro.volumetric.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.ReadNewMemoryCS;
import com.calbetro.volumetric.btle.ReadOldMemoryCS;
import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.list.ConfigListItemHolder;

import java.util.List;

public class ConfigureFragment extends Fragment implements ISequenceCallback, IFragmentActivity
{
	private InnerListAdapter mListAdapter;
	private ListView mListView;
	private Button btnLoad;
	
	private View rootView = null;

	private TheApp theApp = TheApp.theApp;

    private BlueManager bm = BlueManager.getInstance();

    private ISequenceCallback callback = this;
    /**
     * True from a load click until its result has been handled.
     */
    private boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_configure, container, false);

		loadTableData();
		loadContent();

		// Called once views exist so the background and button state are set on first display.
		onResumeFragment();
		
		return rootView;
	}
	
	public void loadTableData()
	{
		mListAdapter = new InnerListAdapter(rootView.getContext());
		loadListContent();
	}
	
	protected void loadContent()
	{
	    btnLoad = (Button) rootView.findViewById(R.id.btn_config_load);

		btnLoad.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
                // The button is disabled and isLoading set before the read starts, so a second
                // click or a row tap cannot start another action.
                btnLoad.setEnabled(false);
                btnLoad.setText("Loading...");
                isLoading = true;
                // A protocol below 906 selects the old memory reader, otherwise the new one.
                bm.processSequence(callback, bm.protocol < 906 ? new ReadOldMemoryCS() : new ReadNewMemoryCS() );
			}
		});

	}
	
	@Override
	public void onResumeFragment()
	{
		// Skipped when called before onCreateView has inflated the layout.
		if (rootView != null)
		{
		    boolean canAct = bm.hasSelectedDevice();
			theApp.setBackground(rootView);
            theApp.setButtonEnabled(btnLoad, canAct);
		}
	}

	@Override
	public void onStopFragment()
	{
	}

	protected void loadListContent()
	{
		mListView = (ListView) rootView.findViewById(R.id.list_configs);
		mListView.setAdapter(mListAdapter);
		mListView.setItemsCanFocus(false);
	}
	
	class InnerListAdapter extends BaseAdapter
	{		
		private Context mContext;
		private LayoutInflater mInflater;
		private List<ConfigDocument> mSortedItems;
		
		public InnerListAdapter(Context context)
		{
			mContext = context;			
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reads the app-wide config list, so the rows follow that list's contents and order.
			mSortedItems = TheApp.theApp.configs.getList();
		}

		public int getCount()
		{
			return mSortedItems.size();
		}

		public Object getItem(int position)
		{
			return mSortedItems.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ConfigListItemHolder holder = null;

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.config_list_item, parent, false);

				holder = new ConfigListItemHolder();
				holder.lblName = (TextView) convertView.findViewById(R.id.config_item_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ConfigListItemHolder) convertView.getTag();
			}

			ConfigDocument theConfig = (ConfigDocument) getItem(position);
			holder.lblName.setText(theConfig.getName());
			holder.theConfig = theConfig;

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				// Row taps are ignored while a read is running.
				if (!isLoading) {
					ConfigListItemHolder holder = (ConfigListItemHolder) v.getTag();
					ConfigDocument theConfig = holder.theConfig;

					Intent theIntent = new Intent(v.getContext(), ConfigEditActivity.class);
					// Passed as a Parcelable; the editor reads it back with
					// getParcelable("Config").
					theIntent.putExtra("Config", theConfig);
                    startActivity(theIntent);
				    }
				}
			});

			return convertView;
		}
	}

    @Override
    public void sequenceComplete(AbstractCommandSequencer cs) {
        // Stays null for any other sequencer type, so nothing below runs.
        int[] bytes = null;

        if (cs instanceof ReadOldMemoryCS) {
            ReadOldMemoryCS memCS = (ReadOldMemoryCS) cs;
            bytes = memCS.memTable;
        }
        else if (cs instanceof ReadNewMemoryCS)
        {
            ReadNewMemoryCS memCS = (ReadNewMemoryCS) cs;
            bytes = memCS.memTable;
        }
        // Nothing opens once the screen has been left.
        if (bytes != null && getActivity() != null) {

            // The config is built from the memory table and named "Valve" before the editor opens.
            ConfigDocument doc = new ConfigDocument(bytes);
            doc.setName("Valve");

            Intent theIntent = new Intent(rootView.getContext(), ConfigEditActivity.class);
            theIntent.putExtra("Config", doc);
            startActivity(theIntent);

            // The button reset is posted to the UI thread, as this callback may run on another
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnLoad.setEnabled(true);
                    btnLoad.setText("Load From Valve");
                    isLoading = false;
                }
            });
        }
    }


}
