/*
 * Startup screen: it loads saved settings, reloads the config model, then checks Bluetooth LE
 * before opening the main screen. If a preferred dongle is stored, it scans for it. On connect it
 * runs the valve-version, ratio-table and constants sequences in turn, copying each result into
 * the shared BlueManager before starting the next, and then opens the main screen. A config load
 * failure or missing Bluetooth support only shows a toast and stays on this screen, and cancelling
 * the enable prompt closes it.
 */
package com.calbetro.volumetric.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.ServiceCallbackHandler;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ConstantsCS;
import com.calbetro.volumetric.btle.IScanCallback;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.RatioTableCS;
import com.calbetro.volumetric.btle.ValveVersionCS;

public class SplashActivity extends ActionBarActivity implements IScanCallback,ISequenceCallback {
	
	private final static int REQUEST_BLUE_SETTING = 99;
	private final static int REQUEST_BT_ENABLE    = 101;
	
	protected Activity			theActivity = null;

	private TheApp 				theApp = TheApp.theApp;	
	/**
	 * Set in verifyBluetooth; the dongle check, connection and sequence callbacks all use it, so
	 * they must run after that method.
	 */
	private BlueManager			bm = null;
	private Handler				mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		theActivity = this;
		
		TheApp.theApp.loadSavedSettings();
		// The config reload runs 100 ms after create, on the main thread's handler, so coming back
		// from the Bluetooth prompt or the main screen does not start it again.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				refreshConfigModel();
			}
		}, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		TheApp.theApp.setBackground(this);		
	}	
	
	public void refreshConfigModel() {
		theApp.configs.fullReload(new ServiceCallbackHandler() {
			@Override
			public void success() {
				verifyBluetooth();
			}
			
			@Override
			public void failure() {
				Toast.makeText(theActivity, "Config load failed. ", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void verifyBluetooth() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        } else {
		
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter == null) {
				Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
			} else {
				bm = BlueManager.getInstance();
				// The adapter is handed to the singleton before checkPreferredDongle can start a
				// scan through it.
				bm.setAdapter(adapter);
				// When Bluetooth is off, the user is asked to turn it on and flow resumes in
				// onActivityResult; otherwise it goes straight on.
				if (!adapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_BT_ENABLE);
				} else {
					// The delay matters only when no dongle is preferred; the scan path ignores
					// it.
					checkPreferredDongle(1000);	
				}
			}
        }
	}	
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_BT_ENABLE) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            } else {
            	checkPreferredDongle(250);
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void checkPreferredDongle(int delay) {
		// An empty preferred-dongle string skips scanning and goes straight to the main screen.
		if (theApp.preferredDongleInternal.length() == 0) {
			goToMainActivity(delay);
		} else {
			// This activity receives the scan and connect callbacks below.
			bm.startDeviceScan(this, 1000);
		}
	}

	public void goToMainActivity(int delay) {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(theActivity, MainActivity.class);
		    	// CLEAR_TOP removes any activities above an existing MainActivity in the task
		    	// instead of stacking a new copy on top.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_BLUE_SETTING);
			}
		}, delay);
	}

	@Override
	public void foundDevice(BluetoothDevice device) {
	}

	@Override
	public void stoppedScan() {
		goToMainActivity(100);
	}

	@Override
	public void connectFail() {
		goToMainActivity(100);
	}

	@Override
	public void connectSuccess() {
		// Two timers are posted: startConnection after 100 ms begins the sequences, and
		// terminateConnect after 2000 ms gives up. The first sequenceComplete clears every pending
		// post, which cancels that timeout.
		mHandler.postDelayed(new Runnable() {
			public void run() {	
				terminateConnect();
			}
		}, 2000);
		mHandler.postDelayed(new Runnable() {
			public void run() {	
				startConnection();
			}
		}, 100);	
	}

	@Override
	public void connectStatus(String status) {
	}
	
	private void startConnection() {
		// Any sequence still running is dropped before the valve-version sequence starts.
		bm.terminateSequence();
		bm.processSequence(this, new ValveVersionCS());
	}
	
	// abandon the connection attempt and move on to the main screen
	public void terminateConnect(){
		// Removes pending posts, including a startConnection that has not run yet, before
		// disconnecting.
		mHandler.removeCallbacksAndMessages(null);
		bm.disconnect();
		bm.terminateSequence();
		goToMainActivity(100);
	}
	
	@Override
	public void sequenceComplete(AbstractCommandSequencer cs) {
		// Each completed step clears pending posts, so the 2-second give-up timer stops after the
		// first step.
		mHandler.removeCallbacksAndMessages(null);
		if (cs instanceof ValveVersionCS) {	
			// save the data from the vv cs to blue manager
			ValveVersionCS vvcs = (ValveVersionCS) cs;
			bm.originalVersion = vvcs.originalVersion;
			bm.isCarb = vvcs.isCarb;
			bm.isSingle = vvcs.isSingle;
			bm.protocol = vvcs.protocol;	
			bm.dongleVersion = vvcs.dongleVersion;
			bm.valveVersion = vvcs.valveVersion;
			bm.modelIndex = vvcs.modelIndex;
			bm.processSequence(this,new RatioTableCS());
		} else if (cs instanceof RatioTableCS) {	
			// save the data from the rt cs to blue manager
			RatioTableCS rtcs = (RatioTableCS) cs;
			// The protocol value comes from the valve-version step just above. The ratio table is
			// copied only for protocol 904 or lower, and ratioFactor is entry 6 of it.
			if ( bm.protocol <= 904 ){
				bm.ratioTable = rtcs.ratioTable;
				bm.ratioFactor = rtcs.ratioTable.get(6);
			}
			bm.processSequence(this,new ConstantsCS());
		} else {
			// save the data from the cons cs to blue manager
			ConstantsCS ccs = (ConstantsCS) cs;
			bm.cpo = ccs.cpo;
			bm.nco = ccs.nco;
			bm.opp = ccs.opp;
			// Posted through runOnUiThread, so the navigation is scheduled from the main thread
			// whichever thread delivers this callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goToMainActivity(100);
				}
			});
		}
	}
	

}
