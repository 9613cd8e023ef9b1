/*
 * Scans for Bluetooth devices through the shared BlueManager. If a found device's name equals the
 * saved preferredDongleInternal, it connects at once; other devices whose names contain "VV" are
 * listed for the user to tap. After a connect succeeds, three command sequences run in a fixed
 * chain (ValveVersionCS, then RatioTableCS, then ConstantsCS), each started from sequenceComplete
 * of the one before and each copying its results onto the BlueManager. A ten-second timer on
 * mHandler aborts the connect unless the first sequence completes before then. The activity
 * finishes 600 ms after the last sequence, or at once if the connect fails.
 */
package com.calbetro.volumetric.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.UtilityHelper;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ConstantsCS;
import com.calbetro.volumetric.btle.IScanCallback;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.RatioTableCS;
import com.calbetro.volumetric.btle.ValveVersionCS;
import com.calbetro.volumetric.list.DeviceListItemHolder;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends ActionBarActivity implements IScanCallback, ISequenceCallback {

    private static final String TAG = "ContentValues";

    /**
     * Holds this activity so the anonymous runnables and the adapter can reach it; it is assigned
     * in onCreate.
     */
    protected Activity theActivity = null;
    private TheApp theApp = TheApp.theApp;
    private BlueManager bm = BlueManager.getInstance();
    /**
     * mHandler carries the start-scan delay, the connect delays and the connect timeout.
     * sequenceComplete clears all of its pending callbacks at once, so the finish delay goes on
     * mEndHandler, where that clear cannot cancel it.
     */
    private Handler mHandler = new Handler();
    private Handler mEndHandler = new Handler();

    private Button btnScan = null;
    private TextView lblScanning = null;
    private InnerListAdapter mListAdapter;
    private ListView mListView;


    /**
     * Set true in startScanning and false in stoppedScan; onResume reads it to decide whether the
     * scan button is enabled.
     */
    private Boolean isScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        theActivity = this;

        // loadContent must run before the delayed startScanning, because startScanning writes to
        // lblScanning and btnScan, which loadContent assigns.
        loadContent();
        loadTableData();

        // Start the scan automatically
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanning();
            }
        }, 100);
    }

    public void startScanning() {
        Log.d(TAG, "Is Scanning = " + isScanning.toString());

        // Is any device connected
        if (bm.isConnected()) {
            // With a device already connected there is nothing to scan for, so the activity leaves
            // through onBackPressed, which also stops any scan and sets the user-quit flag.
            onBackPressed();
            return;
        }

        isScanning = true;
        lblScanning.setText("Scanning.");
        btnScan.setEnabled(false);
        // Passing this as the IScanCallback routes scan results into foundDevice and stoppedScan.
        bm.startDeviceScan(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        theApp.setBackground(this);
        theApp.setTitleTextColor(lblScanning);
        // Restores the button state when the activity returns to the foreground: enabled only
        // while no scan is running.
        theApp.setButtonEnabled(btnScan, !isScanning);
        loadTableData();
    }

    protected void loadContent() {
        lblScanning = UtilityHelper.findAndSetTextView(this.getWindow(), R.id.lbl_scan_status, R.string.scan_scanning);

        mListAdapter = new InnerListAdapter(theActivity);
        mListView = (ListView) theActivity.findViewById(R.id.lst_scan_devices);
        mListView.setAdapter(mListAdapter);
        mListView.setItemsCanFocus(false);

        btnScan = (Button) findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh adapter empties the list before rescanning, since addDevice only
                // appends.
                mListAdapter = new InnerListAdapter(theActivity);
                mListView.setAdapter(mListAdapter);
                startScanning();
            }
        });

    }

    public void loadTableData() {
    }


    /**
     * Maybe we found a Bluetooth thing.
     *
     * @param device
     */
    @Override
    public void foundDevice(final BluetoothDevice device) {
        // from the background thread to the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unnamed device is only logged; the null check below keeps it out of both the
                // list and the auto-connect.
                if (device.getName() == null) {
                    Log.d(TAG, "Null Name For Device " + device.toString());
                }

                if (device.getName() != null && device.getName().contains("VV")) {
                    Log.d(TAG, "Found " + device.getName());

                    // Okay, we have the preferred one
                    if (device.getName().equals(theApp.preferredDongleInternal)) {
                        // Mark the scan as stopped
                        stoppedScan();

                        // Connect to it
                        bm.setSelectedDevice(device);
                        // Example: a device named "VV1" passes the contains check; if
                        // preferredDongleInternal is also "VV1" it is connected, otherwise it goes
                        // to the list. The scan stops first, and the connect is posted 100 ms
                        // later on mHandler.
                        bm.stopDeviceScan();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bm.connect(device);
                            }
                        }, 100);
                    }
                    // We did not find it. Add other devices to the list
                    else {
                        // addDevice drops a device already in the list, so repeated scan reports
                        // of one device add only one row.
                        mListAdapter.addDevice(device);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * The scan has stopped for some reason
     */
    @Override
    public void stoppedScan() {
        // Updates the views directly, unlike connectStatus, which posts to the UI thread.
        // foundDevice calls it from inside its UI-thread runnable.
        lblScanning.setText(R.string.scan_not_scanning);
        btnScan.setEnabled(true);
        isScanning = false;
    }

    @Override
    public void connectFail() {
        // A failed connect closes the activity without retrying.
        finish();
    }

    @Override
    public void connectStatus(final String status) {
        // Posting to the UI thread lets this be called from BlueManager callbacks running on a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblScanning.setText(status);
            }
        });
    }

    @Override
    public void connectSuccess() {
        connectStatus("Connecting...");
        // If no sequence completes within 10 seconds, terminateConnect disconnects and shows the
        // failure text. The first sequenceComplete cancels this by clearing mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                terminateConnect();
            }
        }, 10000);

        // The first sequence starts 100 ms after the connect succeeds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startConnection();
            }
        }, 100);
    }

    /**
     * Start the connection sequence, beginning with the valve version
     */
    private void startConnection() {
        // Any sequence still in progress is ended before the chain restarts at ValveVersionCS.
        bm.terminateSequence();

        Log.d(TAG, "Start Connection");
        // Passing this as the callback routes the sequence's completion into sequenceComplete,
        // which drives the rest of the chain.
        bm.processSequence(this, new ValveVersionCS());
    }

    /**
     * The connect failed
     */
    public void terminateConnect () {
        bm.disconnect();
        bm.terminateSequence();

        connectStatus("Connection failed. Try again.");
    }

    @Override
    public void sequenceComplete(AbstractCommandSequencer cs) {
        // Clearing every pending mHandler callback removes the 10-second timeout from
        // connectSuccess, along with any other delay still queued there.
        mHandler.removeCallbacksAndMessages(null);

        // The sequence type picks the next step: ValveVersionCS leads to RatioTableCS,
        // RatioTableCS leads to ConstantsCS, and any other type is treated as the last step.
        if (cs instanceof ValveVersionCS) {
            ValveVersionCS vvcs = (ValveVersionCS)cs;

            // Setup some vars
            bm.originalVersion = vvcs.originalVersion;
            bm.isCarb = vvcs.isCarb;
            bm.isSingle = vvcs.isSingle;
            // protocol must be stored here, because the RatioTableCS branch reads bm.protocol to
            // decide whether to keep the ratio table.
            bm.protocol = vvcs.protocol;
            bm.dongleVersion = vvcs.dongleVersion;
            bm.valveVersion = vvcs.valveVersion;
            bm.modelIndex = vvcs.modelIndex;

            // Okay, continue
            connectStatus("Connecting.....");
            bm.processSequence(this, new RatioTableCS());
        }
        else if (cs instanceof RatioTableCS) {
            RatioTableCS rtcs = (RatioTableCS)cs;
            // Protocol 904 and below use the ratio table
            if (bm.protocol <= 904) {
                bm.ratioTable = rtcs.ratioTable;
                // ratioFactor is the entry at index 6, so the table needs at least seven entries.
                // Example: protocol 904 stores both values, while 905 leaves bm.ratioTable and
                // bm.ratioFactor unchanged.
                bm.ratioFactor = rtcs.ratioTable.get(6).intValue();
            }

            // Okay, continue
            connectStatus("Connecting......");
            bm.processSequence(this, new ConstantsCS());
        }
        else  {
            // Every non-ValveVersion, non-RatioTable sequence arrives here. If the cast fails, the
            // constants are skipped, but the connection still completes.
            try {
                ConstantsCS ccs = (ConstantsCS) cs;
                bm.cpo = ccs.cpo;
                bm.nco = ccs.nco;
                bm.opp = ccs.opp;
            }
            catch (Exception exc) {
                
            }

            // Okay, we are all connected
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // connectionComplete runs on the UI thread, and its delay uses mEndHandler.
                    connectionComplete();
                }
            });
        }
    }

    private void connectionComplete() {
        mEndHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closes the activity 600 ms after the chain ends.
                theActivity.finish();
            }
        }, 600);

    }

    @Override
    public void onBackPressed() {
        // Stops any scan and sets the user-quit flag before the normal back handling finishes the
        // activity.
        bm.stopDeviceScan();
        bm.setUserQuitScan(true);
        super.onBackPressed();
    }

    /**
     * Backs the device list, keeping devices in the order addDevice received them.
     */
    class InnerListAdapter extends BaseAdapter {
        private List<BluetoothDevice> mSortedItems;
        private Context mContext;
        private LayoutInflater mInflater;

        public InnerListAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mSortedItems = new ArrayList<>();
        }

        public void addDevice(BluetoothDevice device) {
            // contains relies on BluetoothDevice equality, so a second report of the same device
            // is ignored.
            if (!mSortedItems.contains(device)) {
                mSortedItems.add(device);
            }
        }

        @Override
        public int getCount() {
            return mSortedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mSortedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceListItemHolder holder;

            if (convertView == null) {
                // General ListView optimization code.
                convertView = mInflater.inflate(R.layout.device_list_item,
                        parent, false);

                holder = new DeviceListItemHolder();
                holder.lblName = (TextView) convertView
                        .findViewById(R.id.device_item_name);

                // The holder is stored in the row's tag so recycled rows skip the view lookup, and
                // so the click listener can read the bound device back at click time.
                convertView.setTag(holder);
            } else {
                holder = (DeviceListItemHolder) convertView.getTag();
            }

            final BluetoothDevice theDevice = (BluetoothDevice) this
                    .getItem(position);
            // getDisplayDeviceName decides the label; a null result shows "Unknown device".
            String name = theApp.getDisplayDeviceName(theDevice.getName());

            // Rows with no display name get no click listener, so a recycled view drops the one
            // from an earlier named row.
            if (name == null) {
                holder.lblName.setText("Unknown device");
                convertView.setOnClickListener(null);
            } else {
                holder.lblName.setText(name);
                // Rebinding updates holder.theDevice, so the listener, which reads the holder from
                // the tag when clicked, gets the device the row currently shows.
                holder.theDevice = theDevice;

                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DeviceListItemHolder holder = (DeviceListItemHolder) v.getTag();
                        BluetoothDevice theDevice = holder.theDevice;

                        bm.stopDeviceScan();
                        bm.setSelectedDevice(theDevice);

                        // The tapped device becomes the preferred one. Its display name goes to
                        // preferredDongle, and its raw name goes to preferredDongleInternal, which
                        // foundDevice compares against on later scans.
                        theApp.preferredDongle = theApp.getDisplayDeviceName(theDevice.getName());
                        theApp.preferredDongleInternal = theDevice.getName();
                        theApp.saveSettings();

                        // Connects at once here, unlike the auto-connect path, which waits 100 ms.
                        bm.connect(theDevice);
                    }
                });
            }

            return convertView;
        }
    }
}
