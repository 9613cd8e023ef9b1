package com.calbetro.volumetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.activities.CalibrateActivity;
import com.calbetro.volumetric.activities.CalibrateBasicActivity;
import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.dom.ConfigDocument;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test pours, the Calibrate tab, basic calibration and three-step calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest extends AppSession
{
    /**
     * Each call starts a new session; run(0) lets the work posted by the page change finish before
     * the caller looks at the page.
     */
    private MainActivity tab(int page) throws Exception
    {
        MainActivity mainScreen = start();
        ((ViewPager) mainScreen.findViewById(R.id.pager)).setCurrentItem(page);
        run(0);
        return mainScreen;
    }

    /**
     * Counts the entries of valve.received equal to key over the whole test so far.
     */
    private int count(int key)
    {
        return Collections.frequency(valve.received, key);
    }

    /**
     * Types the value and presses the button, then runs posted work so that any dialog or valve
     * write has happened before the next assert.
     */
    private static void type(Activity activity, int field, String value, int button)
    {
        ((EditText) activity.findViewById(field)).setText(value);
        activity.findViewById(button).performClick();
        run(0);
    }

    private static String dialogTitle()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void testTabRunsWaterPourAndHeldRuns() throws Exception
    {
        valveInRange(906);
        preferValve();
        MainActivity mainScreen = tab(1);

        mainScreen.findViewById(R.id.btn_test_water).performClick();
        run(5000);
        assertEquals("2685", text(mainScreen, R.id.lbl_water_count));

        // Each tap sends one five-second pour.
        mainScreen.findViewById(R.id.btn_test_pour).performClick();
        run(5000);
        assertEquals(1, count(0x13));

        // While the cancel button is held, a held pour (0x14) runs on the valve; releasing it
        // sends 0x16 and running drops back to 0.
        touch(mainScreen.findViewById(R.id.btn_test_cancel), MotionEvent.ACTION_DOWN);
        run(0);
        assertEquals(0x14, valve.running);
        touch(mainScreen.findViewById(R.id.btn_test_cancel), MotionEvent.ACTION_UP);
        run(0);
        assertEquals(0, valve.running);

        // Purge works the same way, and its release is the second 0x16.
        touch(mainScreen.findViewById(R.id.btn_test_purge), MotionEvent.ACTION_DOWN);
        run(0);
        assertEquals(0x15, valve.running);
        touch(mainScreen.findViewById(R.id.btn_test_purge), MotionEvent.ACTION_UP);
        run(0);
        assertEquals(0, valve.running);
        assertEquals(2, count(0x16));

        // The app is left while a water run goes on.
        mainScreen.findViewById(R.id.btn_test_water).performClick();
        // The second water tap is the second 0x12, and no further one follows in the five seconds
        // after the main screen is finished and destroyed.
        mainScreen.onBackPressed();
        back();
        run(5000);
        assertEquals(2, count(0x12));
    }

    @Test
    public void calibrateTabWithoutDongleShowsNoDongle() throws Exception
    {
        // No valve is put in range, so nothing connects and the start button stays hidden.
        MainActivity mainScreen = tab(2);
        assertEquals("No dongle", text(mainScreen, R.id.lbl_cal_valve));
        assertEquals("No dongle", text(mainScreen, R.id.lbl_cal_protocol));
        assertEquals(View.GONE, mainScreen.findViewById(R.id.btn_cal_start).getVisibility());
    }

    @Test
    public void basicCalibrationSetsTheFactorAndRewritesTheMemory() throws Exception
    {
        // A protocol 904 valve shows the basic layout: 2.05 matches getDisplayValveVersion for
        // 205, 10.000 matches a factor of 80 eighths, and the second value row is hidden.
        valveInRange(904);
        preferValve();
        MainActivity mainScreen = tab(2);
        assertEquals("2.05", text(mainScreen, R.id.lbl_cal_valve));
        assertEquals("0", text(mainScreen, R.id.lbl_cal_model));
        assertEquals("904", text(mainScreen, R.id.lbl_cal_protocol));
        assertEquals("10.000", text(mainScreen, R.id.lbl_cal_one));
        assertEquals(View.GONE, mainScreen.findViewById(R.id.view_cal_two).getVisibility());

        // The valve holds Coke in the old layout, at ratio 9.0.
        int[] coke = TheApp.theApp.configs.getConfigByName("Coke").getOldBytes();
        System.arraycopy(coke, 0, valve.memory, 1, 22);
        mainScreen.findViewById(R.id.btn_cal_start).performClick();
        CalibrateBasicActivity basic = open();
        Button setFactor = (Button) basic.findViewById(R.id.btn_cal_factor);
        run(1000);
        // ReadOldMemoryCS sends one 0x10 read per register.
        assertEquals(22, count(0x10));
        assertTrue(setFactor.isEnabled());
        assertEquals("Set Factor", setFactor.getText().toString());

        ListView factors = (ListView) basic.findViewById(R.id.lst_factors);
        // Row 40 is the valve's current factor and is highlighted. Tapping row 60 later sets
        // factor 100, so each row is one eighth: row 0 is 5.000 and row 60 is 12.500.
        assertEquals(187, factors.getAdapter().getCount());
        View valveFactor = factors.getAdapter().getView(40, null, factors);
        assertEquals("10.000", ((TextView) valveFactor.findViewById(R.id.factor_item_name)).getText().toString());
        assertTrue(((ColorDrawable) valveFactor.findViewById(R.id.factor_view).getBackground()).getColor() != 0xFFFFFFFF);

        tapRow(factors, 60);
        setFactor.performClick();
        run(1000);
        assertEquals("Ratio Factor Saved. ", ShadowToast.getTextOfLatestToast());
        assertEquals(100, valve.factor);
        // The ratio table is read again after the factor changes, giving eleven entries for ratios
        // 2 through 12.
        assertEquals(Arrays.asList(25, 38, 50, 63, 75, 88, 100, 112, 126, 138, 150), bm.ratioTable);
        assertEquals(valve.ratioTable(), bm.ratioTable);
        // Register 1 now holds 112, the table entry for ratio 9 (index 7), so the rewritten Coke
        // config still reads as 9.0.
        assertEquals(112, valve.memory[1]);
        ConfigDocument rewritten = new ConfigDocument(Arrays.copyOfRange(valve.memory, 1, 23));
        assertEquals(9.0, rewritten.getRatioForDisplay(), 0.001);
        assertEquals(8.88, rewritten.sizes.get(0).getVolumeAsOz(), 0.01);

        basic.findViewById(R.id.btn_cal_water).performClick();
        run(5000);
        assertEquals(1, count(0x12));
        // On this screen, holding cancel starts a five-second pour rather than a held one;
        // releasing it sends a single 0x16.
        touch(basic.findViewById(R.id.btn_cal_cancel), MotionEvent.ACTION_DOWN);
        run(1000);
        assertEquals(1, count(0x13));
        touch(basic.findViewById(R.id.btn_cal_cancel), MotionEvent.ACTION_UP);
        run(5000);
        assertEquals(1, count(0x16));
    }

    private CalibrateActivity openThreeStep() throws Exception
    {
        // Protocol 906 takes the three-step path; 358 on the tab is the CPO that a later test
        // checks is left unchanged.
        valveInRange(906);
        preferValve();
        MainActivity mainScreen = tab(2);
        assertEquals("906", text(mainScreen, R.id.lbl_cal_protocol));
        assertEquals("358", text(mainScreen, R.id.lbl_cal_one));
        assertEquals("100", text(mainScreen, R.id.lbl_cal_two));
        assertEquals("47", text(mainScreen, R.id.lbl_cal_three));
        mainScreen.findViewById(R.id.btn_cal_start).performClick();
        return open();
    }

    @Test
    public void threeStepCalibrationConditionsThenSetsCpoAndOpp() throws Exception
    {
        CalibrateActivity cal = openThreeStep();
        Button start = (Button) cal.findViewById(R.id.btn_step1_start);

        start.performClick();
        // Conditioning finishes by itself within 95 seconds: twelve five-second pours, one purge,
        // an idle valve, and the pager moved on to the Water page.
        run(95000);
        assertEquals(12, count(0x13));
        assertEquals(1, count(0x15));
        assertEquals(0, valve.running);
        assertEquals(1, cal.mViewPager.getCurrentItem());

        cal.findViewById(R.id.btn_step2_test).performClick();
        run(5000);
        // Zero is refused as out of range, and 7 writes CPO 384. In the next test 6 writes 448, so
        // both accepted values are 2688 divided by the volume.
        type(cal, R.id.txt_step2_volume, "0", R.id.btn_step2_water);
        assertEquals("Out of range", dialogTitle());
        type(cal, R.id.txt_step2_volume, "7", R.id.btn_step2_water);
        run(0);
        assertEquals(384, valve.cpo());
        assertEquals(2, cal.mViewPager.getCurrentItem());

        Button test = (Button) cal.findViewById(R.id.btn_step3_test);
        // A second tap stops the syrup test after two seconds; it accounts for one purge but
        // leaves the Syrup button disabled.
        test.performClick();
        run(2000);
        test.performClick();
        run(20000);
        assertEquals(2, count(0x15));
        assertEquals(0, valve.running);
        assertFalse(cal.findViewById(R.id.btn_step3_syrup).isEnabled());

        // A full test runs within 13 seconds, adds two purges and enables the Syrup button.
        test.performClick();
        run(13000);
        assertEquals(4, count(0x15));
        assertTrue(cal.findViewById(R.id.btn_step3_syrup).isEnabled());
        type(cal, R.id.txt_step3_volume, "6", R.id.btn_step3_syrup);
        assertEquals(307, valve.opp());
        assertTrue(cal.isFinishing());

        // The next start reads the OPP back.
        bm.disconnect();
        // A new BlueManager connects again on start and reads OPP 307 back from the valve.
        freshPhone();
        start();
        assertEquals(307, bm.opp);
    }

    @Test
    public void poursStopOnCancelAfterAPauseAndWhenTheScreenIsLeft() throws Exception
    {
        CalibrateActivity cal = openThreeStep();
        Button start = (Button) cal.findViewById(R.id.btn_step1_start);

        start.performClick();
        run(10000);
        assertEquals(2, count(0x13));
        // After the pause and resume, the second tap still stops conditioning: one 0x16, and no
        // further pour starts in 20 seconds.
        screenOffAndOn();
        start.performClick();
        run(20000);
        assertEquals(1, count(0x16));
        assertEquals(0, valve.running);
        assertEquals(2, count(0x13));
        assertEquals("Start Conditioning", start.getText().toString());

        // Leaving the screen during a syrup pour stops it.
        cal.mViewPager.setCurrentItem(2);
        run(0);
        cal.findViewById(R.id.btn_step3_test).performClick();
        run(2000);
        // Leaving destroys CalibrateActivity, whose onDestroy calls onStopFragment on each page;
        // that stops the syrup pour with a second 0x16.
        cal.onBackPressed();
        back();
        run(20000);
        assertEquals(1, count(0x15));
        assertEquals(2, count(0x16));
        assertEquals(0, valve.running);
    }

    @Test
    public void cpoAndOppFarFromNominalAskFirst() throws Exception
    {
        CalibrateActivity cal = openThreeStep();
        cal.mViewPager.setCurrentItem(1);
        run(0);
        cal.findViewById(R.id.btn_step2_test).performClick();
        run(5000);
        type(cal, R.id.txt_step2_volume, "9", R.id.btn_step2_water);
        // A value far from nominal asks first; answering no writes nothing, so the CPO stays 358.
        assertEquals("Below Expected Minimum", dialogTitle());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(358, valve.cpo());
        type(cal, R.id.txt_step2_volume, "6", R.id.btn_step2_water);
        assertEquals("Above Expected Maximum", dialogTitle());
        // Answering yes writes 448 and moves on to the Syrup page.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(448, valve.cpo());
        assertEquals(2, cal.mViewPager.getCurrentItem());

        cal.findViewById(R.id.btn_step3_test).performClick();
        run(13000);
        // Syrup volumes get the same checks: 0 is out of range, 5 is below the expected band and 7
        // is above it.
        type(cal, R.id.txt_step3_volume, "0", R.id.btn_step3_syrup);
        assertEquals("Out of range", dialogTitle());
        type(cal, R.id.txt_step3_volume, "5", R.id.btn_step3_syrup);
        assertEquals("Below Expected Minimum", dialogTitle());
        answer(AlertDialog.BUTTON_NEGATIVE);
        type(cal, R.id.txt_step3_volume, "7", R.id.btn_step3_syrup);
        assertEquals("Above Expected Maximum", dialogTitle());
        // The activity stays open until the dialog is answered; accepting 7 writes OPP 358.
        assertFalse(cal.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(358, valve.opp());
        assertTrue(cal.isFinishing());
    }
}
