/*
 * Checks the Settings page of MainActivity: the app and dongle labels, the last connected name,
 * and the metric, percent and light choices. settingsTab moves the pager to page 3, and
 * backgroundOf finds the drawable the page style set. The last block sets TheApp's flags back by
 * hand and restarts; the assertions then show that the clicked choices are read again at start
 * rather than kept in memory.
 */
package com.calbetro.volumetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.valve.StandInValve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppSession
{
    /**
     * Page 3 of the pager is the Settings page, and run(0) is called before its views are read.
     */
    private static MainActivity settingsTab(MainActivity mainScreen)
    {
        ((ViewPager) mainScreen.findViewById(R.id.pager)).setCurrentItem(3);
        run(0);
        return mainScreen;
    }

    /** The background the style gave the Settings page. */
    private static int backgroundOf(MainActivity mainScreen)
    {
        // Walks up from the red-style view until some ancestor has a background, then returns the
        // resource id Robolectric recorded for that drawable.
        View page = mainScreen.findViewById(R.id.view_settings_red);
        while (page.getBackground() == null)
        {
            page = (View) page.getParent();
        }
        return shadowOf(page.getBackground()).getCreatedFromResId();
    }

    @Test
    public void settingsShowTheDongleAndKeepEachChoice() throws Exception
    {
        preferValve();
        MainActivity mainScreen = settingsTab(start());
        assertEquals("1.0", text(mainScreen, R.id.lbl_settings_app));
        // With no valve in range yet, the dongle label reads No dongle, while the last connected
        // name is still shown.
        assertEquals("No dongle", text(mainScreen, R.id.lbl_settings_dongle));
        assertEquals(StandInValve.NAME, text(mainScreen, R.id.lbl_settings_last_connected));

        valveInRange(906);
        mainScreen = settingsTab(start());
        // Once a 906 valve is in range, the dongle label reads 109 and the page background is red.
        assertEquals("109", text(mainScreen, R.id.lbl_settings_dongle));
        assertEquals(R.drawable.background_red, backgroundOf(mainScreen));

        mainScreen.findViewById(R.id.view_settings_metric).performClick();
        mainScreen.findViewById(R.id.view_settings_percent).performClick();
        mainScreen.findViewById(R.id.view_settings_light).performClick();
        assertEquals(R.drawable.background_light, backgroundOf(mainScreen));

        // The flags are set true in memory only, and the next start resets them to the choices
        // clicked above.
        TheApp.theApp.useImperial = true;
        TheApp.theApp.useVolume = true;
        TheApp.theApp.isRedStyle = true;
        mainScreen = settingsTab(start());
        assertFalse(TheApp.theApp.useImperial);
        assertFalse(TheApp.theApp.useVolume);
        assertFalse(TheApp.theApp.isRedStyle);
        assertEquals(View.VISIBLE, mainScreen.findViewById(R.id.img_settings_metric).getVisibility());
        assertEquals(View.INVISIBLE, mainScreen.findViewById(R.id.img_settings_imperial).getVisibility());
        assertEquals(View.VISIBLE, mainScreen.findViewById(R.id.img_settings_percent).getVisibility());
        assertEquals(View.VISIBLE, mainScreen.findViewById(R.id.img_settings_light).getVisibility());
        assertEquals(R.drawable.background_light, backgroundOf(mainScreen));
    }
}
