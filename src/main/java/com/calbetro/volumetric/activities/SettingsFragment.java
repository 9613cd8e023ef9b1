/*
 * Shows the app version, the connected dongle's version and the preferred dongle name. It also
 * lets the user pick imperial or metric units, volume or percent display, and red or light style.
 * Each choice is a pair of tap targets that set a boolean on the shared TheApp, save the settings
 * at once, and show a marker image on the chosen side while hiding the other. onCreateView
 * inflates the layout, wires the views in loadContent, then calls onResumeFragment, which
 * refreshes the background and dongle labels and does nothing until rootView exists.
 */
package com.calbetro.volumetric.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.btle.BlueManager;

public class SettingsFragment extends Fragment implements IFragmentActivity {

    /**
     * Assigned only in onCreateView; onResumeFragment checks it, so a call before the view exists
     * does nothing.
     */
    private View rootView = null;

    private TheApp theApp = TheApp.theApp;
    private BlueManager bm = BlueManager.getInstance();
    private ImageView imgImperial;
    private ImageView imgMetric;
    private TextView lblVersion;
    private TextView lblPreferred;
    private ImageView imgVolume;
    private ImageView imgPercent;
    private ImageView imgRed;
    private ImageView imgLight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // loadContent must run before onResumeFragment, because it assigns lblVersion and
        // lblPreferred, which onResumeFragment writes.
        loadContent();

        onResumeFragment();
        return rootView;
    }

    @Override
    public void onResumeFragment () {
        if (rootView != null) {
            theApp.setBackground(rootView);

            // What's the current dongle?
            if (bm.isConnected()) {
                // Refreshed on every resume: the dongle version while connected, otherwise "No
                // dongle".
                lblVersion.setText(bm.getDisplayDongleVersion());
            } else {
                lblVersion.setText("No dongle");
            }

            // What is the last dongle?
            lblPreferred.setText(theApp.preferredDongle);
        }
    }

    /**
     * Stop the fragment
     */
    @Override
    public void onStopFragment () {
        // Does nothing
    }

    protected void loadContent() {
        // Load the version number
        TextView lbl = (TextView) rootView.findViewById(R.id.lbl_settings_app);
        // The app version is set once here; onResumeFragment does not refresh it.
        lbl.setText(theApp.getVersion());

        // Load the dongle version and the last dongle
        lblVersion = (TextView) rootView.findViewById(R.id.lbl_settings_dongle);
        // onResumeFragment runs right after loadContent and replaces this with the dongle version
        // when a device is connected.
        lblVersion.setText("No dongle");

        lblPreferred = (TextView) rootView.findViewById(R.id.lbl_settings_last_connected);
        // Set again in onResumeFragment, so a change to theApp.preferredDongle, such as a device
        // tap in ScanActivity makes, appears whenever onResumeFragment runs again.
        lblPreferred.setText(theApp.preferredDongle);

        // IMPERIAL OR METRIC TOGGLE
        imgImperial = (ImageView) rootView.findViewById(R.id.img_settings_imperial);
        imgMetric = (ImageView) rootView.findViewById(R.id.img_settings_metric);

        // Each pair shows exactly one marker, since the two visibilities come from opposite values
        // of the same flag. Example: useImperial true shows imgImperial and hides imgMetric;
        // INVISIBLE keeps the hidden marker's layout space.
        imgImperial.setVisibility(theApp.useImperial ? View.VISIBLE : View.INVISIBLE);
        imgMetric.setVisibility(!theApp.useImperial ? View.VISIBLE : View.INVISIBLE);

        // VOLUME OR PERCENT
        imgVolume = (ImageView) rootView.findViewById(R.id.img_settings_volume);
        imgPercent = (ImageView) rootView.findViewById(R.id.img_settings_percent);

        imgVolume.setVisibility(theApp.useVolume ? View.VISIBLE : View.INVISIBLE);
        imgPercent.setVisibility(!theApp.useVolume ? View.VISIBLE : View.INVISIBLE);

        // RED OR LIGHT MODE
        imgRed = (ImageView) rootView.findViewById(R.id.img_settings_red);
        imgLight = (ImageView) rootView.findViewById(R.id.img_settings_light);

        imgRed.setVisibility(theApp.isRedStyle ? View.VISIBLE : View.INVISIBLE);
        imgLight.setVisibility(theApp.isRedStyle ? View.INVISIBLE : View.VISIBLE);

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_imperial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler sets its flag to a fixed value, so tapping the side already chosen
                // just saves the same value again.
                theApp.useImperial = true;
                imgImperial.setVisibility(theApp.useImperial ? View.VISIBLE : View.INVISIBLE);
                imgMetric.setVisibility(theApp.useImperial ? View.INVISIBLE : View.VISIBLE);
                // Settings are saved right after every change, not when the fragment stops.
                theApp.saveSettings();
            }
        });

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_metric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theApp.useImperial = false;
                imgImperial.setVisibility(theApp.useImperial ? View.VISIBLE : View.INVISIBLE);
                imgMetric.setVisibility(theApp.useImperial ? View.INVISIBLE : View.VISIBLE);
                theApp.saveSettings();
            }
        });

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_volume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the unit pair: the flag is set, both markers are redrawn from
                // it, and the settings are saved.
                theApp.useVolume = true;
                imgVolume.setVisibility(theApp.useVolume ? View.VISIBLE : View.INVISIBLE);
                imgPercent.setVisibility(theApp.useVolume ? View.INVISIBLE : View.VISIBLE);
                theApp.saveSettings();
            }
        });

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_percent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theApp.useVolume = false;
                imgVolume.setVisibility(theApp.useVolume ? View.VISIBLE : View.INVISIBLE);
                imgPercent.setVisibility(theApp.useVolume ? View.INVISIBLE : View.VISIBLE);
                theApp.saveSettings();
            }
        });

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theApp.isRedStyle = true;
                imgRed.setVisibility(theApp.isRedStyle ? View.VISIBLE : View.INVISIBLE);
                imgLight.setVisibility(theApp.isRedStyle ? View.INVISIBLE : View.VISIBLE);
                theApp.saveSettings();
                // Only the style taps call onResumeFragment, which re-runs setBackground on
                // rootView after isRedStyle changes.
                onResumeFragment();
            }
        });

        ////////////////////////////////////////////////////////////////

        rootView.findViewById(R.id.view_settings_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theApp.isRedStyle = false;
                imgRed.setVisibility(theApp.isRedStyle ? View.VISIBLE : View.INVISIBLE);
                imgLight.setVisibility(theApp.isRedStyle ? View.INVISIBLE : View.VISIBLE);
                theApp.saveSettings();
                // The light style takes the same refresh path as red after clearing isRedStyle.
                onResumeFragment();
            }
        });

        ////////////////////////////////////////////////////////////////

    }

}
