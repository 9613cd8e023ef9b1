package com.calbetro.volumetric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.activities.SplashActivity;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.valve.Phone;
import com.calbetro.volumetric.valve.StandInValve;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the phone does: SplashActivity first, the stand-in valve in range when asked,
 * and the activities it opens brought up in turn over the main screen.
 */
public abstract class AppSession
{
    protected StandInValve valve = null;
    protected ActivityController<MainActivity> main = null;
    protected BlueManager bm = null;

    @Before
    public void freshPhone() throws Exception
    {
        // BlueManager is a singleton the app never drops; each test starts on a new one.
        Field instance = BlueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        bm = BlueManager.getInstance();
        Phone.bluetoothOn();
    }

    protected void valveInRange(int protocol)
    {
        valve = new StandInValve(protocol);
        valve.putInRange();
    }

    /** Saves the stand-in as preferred dongle, as a tap in ScanActivity did before. */
    protected static void preferValve()
    {
        RuntimeEnvironment.getApplication().getSharedPreferences(C.App.sAppSettings, Context.MODE_PRIVATE).edit()
            .putString(C.App.sDongleSetting, StandInValve.NAME)
            .putString(C.App.sDongleSettingInt, StandInValve.NAME)
            .commit();
    }

    /** Launches SplashActivity and returns the main screen it opens. */
    @SuppressWarnings("unchecked")
    protected MainActivity start() throws Exception
    {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = (ActivityController<MainActivity>) Phone.next(splash);
        return main.get();
    }

    /** Brings up the activity the given one started; the main screen goes behind it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from) throws Exception
    {
        T opened = (T) Phone.next(from).get();
        if (from == main.get())
        {
            main.pause().stop();
        }
        return opened;
    }

    /** The main screen shows again once the activities over it have finished. */
    protected void backToMain()
    {
        main.restart().resume();
        run(0);
    }

    protected static void run(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void touch(View view, int action)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Taps the row at the position, as its click listener sees it. */
    protected static void tapRow(ListView list, int position)
    {
        list.getAdapter().getView(position, null, list).performClick();
    }
}
