package com.calbetro.volumetric;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.activities.SplashActivity;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.valve.Phone;
import com.calbetro.volumetric.valve.StandInValve;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as the phone does: SplashActivity first, the stand-in valve in range when asked,
 * and the activities it opens brought up in turn over the main screen.
 */
public abstract class AppSession
{
    /**
     * Null until valveInRange. Tests that skip it run with no dongle in range.
     */
    protected StandInValve valve = null;
    /**
     * The back stack, bottom first: splash, main screen, then each activity opened.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    protected BlueManager bm = null;

    @Before
    public void freshPhone() throws Exception
    {
        // BlueManager is a singleton the app never drops; each test starts on a new one.
        Field instance = BlueManager.class.getDeclaredField("instance");
        // The field is static, so the target object is null. Nulling it makes getInstance build a
        // new manager.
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
        // commit rather than apply, so the values are stored before the app launches.
        RuntimeEnvironment.getApplication().getSharedPreferences(C.App.sAppSettings, Context.MODE_PRIVATE).edit()
            .putString(C.App.sDongleSetting, StandInValve.NAME)
            .putString(C.App.sDongleSettingInt, StandInValve.NAME)
            .commit();
    }

    /** Launches SplashActivity and returns the main screen it opens over it. */
    @SuppressWarnings("unchecked")
    protected MainActivity start() throws Exception
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) Phone.next(splash.get());
        // The splash stays on the stack behind the main screen, stopped.
        splash.pause().stop();
        // Cleared so a test can start a second launch after freshPhone.
        screens.clear();
        screens.add(splash);
        screens.add(main);
        return main.get();
    }

    /** Brings up the activity the one on top started; the one on top goes behind it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open() throws Exception
    {
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        ActivityController<? extends Activity> opened = Phone.next(top.get());
        top.pause().stop();
        screens.add(opened);
        return (T) opened.get();
    }

    /** The activity on top has finished: the one behind it shows again and the finished one goes. */
    protected void back()
    {
        ActivityController<? extends Activity> left = screens.remove(screens.size() - 1);
        // Fails unless the activity finished itself, as through onBackPressed.
        assertTrue(left.get().isFinishing());
        left.pause();
        // Device order: the finished activity pauses, the one behind restarts and resumes, then
        // the finished one stops and is destroyed.
        screens.get(screens.size() - 1).restart().resume();
        left.stop().destroy();
        // Runs what the resume and destroy posted.
        run(0);
    }

    /** The screen goes off and on: the activity on top pauses and resumes. */
    protected void screenOffAndOn()
    {
        screens.get(screens.size() - 1).pause().resume();
    }

    protected static void run(long ms)
    {
        // Moves the main looper's clock ms ahead, running every task due by then. With 0, only
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the dialog on screen with one of its buttons. */
    protected static void answer(int button)
    {
        // The dialog may be shown by a posted task.
        run(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run(0);
    }

    protected static void touch(View view, int action)
    {
        long now = SystemClock.uptimeMillis();
        // One event at (1, 1). Press and release are separate calls, so a test can hold a button
        // across run().
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Taps the row at the position, as its click listener sees it. */
    protected static void tapRow(ListView list, int position)
    {
        // A fresh row view, so the click reaches the listener the adapter sets on the row.
        list.getAdapter().getView(position, null, list).performClick();
    }
}
