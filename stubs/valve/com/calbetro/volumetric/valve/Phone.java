package com.calbetro.volumetric.valve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * STAND-IN for the phone around the app under Robolectric: Bluetooth LE on, the main looper run as
 * the phone's would, and the activities the app starts brought up in turn.
 */
public class Phone
{
    public static void bluetoothOn()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper in 10 ms steps of its clock, giving background tasks time, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            if (i == 20000)
            {
                throw new AssertionError("still waiting after 200 s");
            }
            // Each step moves the looper clock 10 ms for only about 1 ms of real time, so app
            // timers run faster than on a phone, which keeps real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /** Waits until the activity starts another, then brings that one up. */
    public static ActivityController<? extends Activity> next(Activity from) throws Exception
    {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> type =
            Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started[0]).setup();
    }
}
