package com.calbetro.volumetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.activities.ScanActivity;
import com.calbetro.volumetric.activities.SplashActivity;
import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.valve.Phone;
import com.calbetro.volumetric.valve.StandInValve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, and scan and connect.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndScanTest extends AppSession
{
    @Test
    public void startConnectsToThePreferredDongleAndReadsTheValve() throws Exception
    {
        valveInRange(904);
        preferValve();
        start();

        assertTrue(bm.isConnected());
        assertEquals(904, bm.protocol);
        assertEquals(109, bm.dongleVersion);
        assertEquals(valve.ratioTable(), bm.ratioTable);
        assertEquals(80, bm.ratioFactor);
        assertEquals(358, bm.cpo);
        assertEquals(0x2F, bm.opp);
        assertEquals(0x64, bm.nco);

        // The first run wrote the default file and parsed it.
        assertTrue(UtilityHelper.getFileLocation(C.App.FILE_NAME).exists());
        // Names are collected in list order, so the assertion checks the order of the configs as
        // well as the names.
        List<String> names = new ArrayList<>();
        for (ConfigDocument config : TheApp.theApp.configs.getList())
        {
            names.add(config.getName());
        }
        assertEquals(Arrays.asList("Coke", "Diet Coke", "Sprite"), names);
    }

    @Test
    public void startGoesOnWhenThePreferredDongleIsAwayOrSilent() throws Exception
    {
        // The valve is preferred but not in range, so start must finish without selecting a
        // device.
        preferValve();
        start();
        assertFalse(bm.hasSelectedDevice());

        valveInRange(906);
        valve.answering = false;
        MainActivity mainScreen = start();
        assertTrue(bm.hasSelectedDevice());
        assertFalse(bm.isConnected());
        // With no version answer, protocol stays at 0.
        assertEquals(0, bm.protocol);

        // The link was let go: once the valve answers, Scan connects to it.
        valve.answering = true;
        shadowOf(mainScreen).clickMenuItem(R.id.action_scan);
        ScanActivity scan = open();
        // The scan screen closes itself once it has connected.
        Phone.runUntil(scan::isFinishing);
        assertEquals(906, bm.protocol);
    }

    @Test
    public void startStaysWithoutBleAndClosesWhenBluetoothStaysOff() throws Exception
    {
        // With the LE feature off, the splash only shows a toast. After 5 s it has started nothing
        // and is still open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
            ShadowToast.getTextOfLatestToast());
        run(5000);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // LE is supported but the adapter is off, so the splash asks to enable Bluetooth.
        // Cancelling that request finishes the splash.
        Phone.bluetoothOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a captured local.
        Intent[] asked = new Intent[1];
        // splash is reassigned above, so the lambda needs this effectively final copy.
        Activity theSplash = splash;
        Phone.runUntil(() -> (asked[0] = shadowOf(theSplash).getNextStartedActivity()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked[0].getAction());
        shadowOf(splash).receiveResult(asked[0], Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpensTheMainScreenOnceAfterBluetoothIsTurnedOn() throws Exception
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] asked = new Intent[1];
        Phone.runUntil(() -> (asked[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        // The splash is stopped while the enable request is up, as it would be under the system
        // dialog.
        splash.pause().stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(splash.get()).receiveResult(asked[0], Activity.RESULT_OK, null);
        splash.restart().resume();
        assertTrue(Phone.next(splash.get()).get() instanceof MainActivity);
        splash.pause().stop();
        // After the main screen is open, 5 s more looper time must not start a second one.
        run(5000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Back from the main screen: the splash shows again and opens nothing more.
        splash.restart().resume();
        run(5000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void scanListsTheValveAndATapConnectsAndSavesIt() throws Exception
    {
        valveInRange(906);
        MainActivity mainScreen = start();
        assertFalse(bm.isConnected());

        shadowOf(mainScreen).clickMenuItem(R.id.action_scan);
        ScanActivity scan = open();
        ListView devices = (ListView) scan.findViewById(R.id.lst_scan_devices);
        Phone.runUntil(() -> devices.getAdapter().getCount() > 0);
        run(1000);
        assertEquals(1, devices.getAdapter().getCount());
        TextView row = (TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.device_item_name);
        assertEquals(StandInValve.NAME, row.getText().toString());

        tapRow(devices, 0);
        Phone.runUntil(scan::isFinishing);
        // The tap saves the name both in the app field and in shared preferences.
        assertEquals(StandInValve.NAME, TheApp.theApp.preferredDongleInternal);
        assertEquals(StandInValve.NAME, RuntimeEnvironment.getApplication()
            .getSharedPreferences(C.App.sAppSettings, 0).getString(C.App.sDongleSettingInt, ""));
        assertTrue(bm.isConnected());
        assertEquals(906, bm.protocol);
        assertEquals(205, bm.valveVersion);
        assertEquals(2, bm.modelIndex);
        assertEquals(358, bm.cpo);

        // Opened while connected, Scan closes at once and leaves no scan running.
        back();
        shadowOf(mainScreen).clickMenuItem(R.id.action_scan);
        ScanActivity again = open();
        Phone.runUntil(again::isFinishing);
        run(5000);
        // The adapter must hold no LE scan callbacks after the scan screen closes.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanConnectsToThePreferredDongleOnSightAndFailsWhenTheValveIsSilent() throws Exception
    {
        preferValve();
        MainActivity mainScreen = start();
        // The valve comes in range only after start, so the scan screen is the first to see it.
        valveInRange(906);
        valve.answering = false;

        shadowOf(mainScreen).clickMenuItem(R.id.action_scan);
        ScanActivity scan = open();
        TextView status = (TextView) scan.findViewById(R.id.lbl_scan_status);
        // The scan screen links to the preferred dongle as soon as it sees it, without listing it.
        Phone.runUntil(() -> bm.isConnected());
        assertEquals(0, ((ListView) scan.findViewById(R.id.lst_scan_devices)).getAdapter().getCount());

        // The valve stays silent, so after 10 s the connection has failed and the link is dropped.
        run(10000);
        assertEquals("Connection failed. Try again.", status.getText().toString());
        assertFalse(bm.isConnected());
    }
}
