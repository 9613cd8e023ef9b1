/*
 * Drives the configuration screens end to end under Robolectric: the main screen's config list,
 * ConfigEditActivity's fields and menu, SizeEditActivity's limits, and sending to or loading from
 * a valve. Each test begins with start(), opens an editor by tapping a list row and calling
 * open(), acts on its views, and leaves through onBackPressed(), answer() and back(). Results are
 * checked both on screen and in TheApp.theApp.configs. A later start() in the same test reads back
 * what an earlier step wrote to C.App.FILE_NAME.
 */
package com.calbetro.volumetric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.volumetric.activities.ConfigEditActivity;
import com.calbetro.volumetric.activities.MainActivity;
import com.calbetro.volumetric.activities.SizeEditActivity;
import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.dom.SizeDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The configuration list, load from valve, editing a configuration and editing a size.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest extends AppSession
{
    /**
     * Reads each adapter item as a ConfigDocument and collects the names in adapter order, so
     * comparing against a list also checks the sort; an empty adapter gives an empty list.
     */
    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(((ConfigDocument) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Builds each size row through the adapter's getView with no recycled view and reads its fill
     * label, such as "8.88 oz", in the order the list shows the rows.
     */
    private static List<String> fills(ConfigEditActivity edit)
    {
        ListView sizes = (ListView) edit.findViewById(R.id.list_config_sizes);
        List<String> fills = new ArrayList<>();
        for (int i = 0; i < sizes.getAdapter().getCount(); i++)
        {
            TextView fill = (TextView) sizes.getAdapter().getView(i, null, sizes).findViewById(R.id.size_item_fill);
            fills.add(fill.getText().toString());
        }
        return fills;
    }

    /**
     * Taps the config row at this position and returns the ConfigEditActivity that open() gives
     * back; with the three seeded configs, position 0 is Coke.
     */
    private ConfigEditActivity openConfig(MainActivity mainScreen, int position) throws Exception
    {
        tapRow((ListView) mainScreen.findViewById(R.id.list_configs), position);
        return open();
    }

    /**
     * Sets the name field before clicking the menu item, so save and update act on that name; an
     * empty name or one already in use draws a toast instead.
     */
    private void menu(ConfigEditActivity edit, int item, String name)
    {
        ((EditText) edit.findViewById(R.id.txt_config_name)).setText(name);
        shadowOf(edit).clickMenuItem(item);
    }

    @Test
    public void configureTabListsTheConfigsAndATapEditsACopy() throws Exception
    {
        MainActivity mainScreen = start();
        ListView list = (ListView) mainScreen.findViewById(R.id.list_configs);
        // The list starts with the three seeded configs, sorted by name.
        assertEquals(Arrays.asList("Coke", "Diet Coke", "Sprite"), names(list));

        ConfigEditActivity edit = openConfig(mainScreen, 0);
        assertEquals("Coke", text(edit, R.id.txt_config_name));
        assertEquals("9.00", text(edit, R.id.txt_config_ratio));
        assertEquals("Yes", text(edit, R.id.lbl_config_carb));
        assertEquals(Arrays.asList("8.88 oz", "10.10 oz", "13.13 oz", "20.20 oz"), fills(edit));

        ((CheckBox) edit.findViewById(R.id.chk_config_carb)).performClick();
        // Toggling carb changes only the label; the stored Coke stays carb because the editor
        // works on selectedConfig, which is a different object from the stored one.
        assertEquals("No", text(edit, R.id.lbl_config_carb));
        assertTrue(TheApp.theApp.configs.getConfigByName("Coke").isCarb());
        assertNotSame(TheApp.theApp.configs.getConfigByName("Coke"), TheApp.theApp.selectedConfig);
    }

    @Test
    public void saveUpdateAndDeleteAreKeptAndReadBackAtTheNextStart() throws Exception
    {
        MainActivity mainScreen = start();
        ConfigEditActivity edit = openConfig(mainScreen, 0);
        EditText ratio = (EditText) edit.findViewById(R.id.txt_config_ratio);

        // A cleared ratio keeps the one before, on leaving the field and on a menu item.
        ratio.requestFocus();
        ratio.setText("");
        // Moving focus to the name field is what puts 9.00 back into the cleared ratio.
        edit.findViewById(R.id.txt_config_name).requestFocus();
        assertEquals("9.00", ratio.getText().toString());
        ratio.setText("");
        // On a save with an empty name, the name toast is shown and the cleared ratio is put back
        // again.
        menu(edit, R.id.action_save, "");
        assertEquals("The configuration name is required", ShadowToast.getTextOfLatestToast());
        assertEquals("9.00", ratio.getText().toString());
        menu(edit, R.id.action_save, "Sprite");
        assertEquals("This configuration name is already in use", ShadowToast.getTextOfLatestToast());
        // Saving as Cola adds a new config, so the carb toggle after it changes only the editor's
        // copy.
        menu(edit, R.id.action_save, "Cola");
        ((CheckBox) edit.findViewById(R.id.chk_config_carb)).performClick();
        ShadowToast.reset();
        // The toast is reset first, so the next check sees update refusing a taken name just as
        // save does.
        menu(edit, R.id.action_update, "Sprite");
        assertEquals("This configuration name is already in use", ShadowToast.getTextOfLatestToast());
        // Update renames the config just saved as Cola to Cola Zero and stores the non-carb flag,
        // which is why Cola is absent from the list below.
        menu(edit, R.id.action_update, "Cola Zero");
        edit.onBackPressed();
        back();
        ListView list = (ListView) mainScreen.findViewById(R.id.list_configs);
        // Names come back sorted, with Cola Zero placed between Coke and Diet Coke.
        assertEquals(Arrays.asList("Coke", "Cola Zero", "Diet Coke", "Sprite"), names(list));

        // Row 3 is now Sprite; after delete, back is answered with the negative button, as in the
        // unsaved-edits test.
        edit = openConfig(mainScreen, 3);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        edit.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        back();
        assertEquals(Arrays.asList("Coke", "Cola Zero", "Diet Coke"), names(list));

        // A fresh start reads the file, so the carb flags, Cola Zero's 9.0 ratio and Sprite's
        // removal all show that they were written.
        mainScreen = start();
        assertTrue(TheApp.theApp.configs.getConfigByName("Coke").isCarb());
        assertFalse(TheApp.theApp.configs.getConfigByName("Cola Zero").isCarb());
        assertEquals(9.0, TheApp.theApp.configs.getConfigByName("Cola Zero").getRatioForDisplay(), 0.001);
        assertNull(TheApp.theApp.configs.getConfigByName("Sprite"));
        assertEquals(Arrays.asList("Coke", "Cola Zero", "Diet Coke"),
            names((ListView) mainScreen.findViewById(R.id.list_configs)));

        // A file that can't be written is told, not taken as saved.
        File file = UtilityHelper.getFileLocation(C.App.FILE_NAME);
        // A directory put in place of the file makes the next write fail; the && fails the test at
        // once if either step does not happen.
        assertTrue(file.delete() && file.mkdir());
        edit = openConfig(mainScreen, 0);
        menu(edit, R.id.action_save, "Cola");
        // The failure shows as a toast instead of the save passing silently.
        assertEquals("The configurations could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithUnsavedEditsAsksFirst() throws Exception
    {
        MainActivity mainScreen = start();
        // Row 1 is Diet Coke, whose stored ratio is 3.25.
        ConfigEditActivity edit = openConfig(mainScreen, 1);
        ((EditText) edit.findViewById(R.id.txt_config_ratio)).setText("4.5");

        edit.onBackPressed();
        // The positive answer to the back prompt keeps the editor open, with the edit still in it.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(edit.isFinishing());

        edit.onBackPressed();
        // The negative answer leaves without saving, so 4.5 never reaches the stored Diet Coke.
        answer(AlertDialog.BUTTON_NEGATIVE);
        back();
        assertEquals(3.25, TheApp.theApp.configs.getConfigByName("Diet Coke").getRatioForDisplay(), 0.001);
    }

    /** Sends the config on screen with a valve of this protocol, leaves, and loads it back. */
    private ConfigEditActivity sendThenLoad(int protocol, int position, boolean toggleCarb) throws Exception
    {
        // Both setup calls come before start(), so the session begins with a valve of this
        // protocol.
        valveInRange(protocol);
        preferValve();
        MainActivity mainScreen = start();
        ConfigEditActivity edit = openConfig(mainScreen, position);
        if (toggleCarb)
        {
            ((CheckBox) edit.findViewById(R.id.chk_config_carb)).performClick();
        }
        // Send goes to the valve, and run(1000) is called before leaving the editor.
        shadowOf(edit).clickMenuItem(R.id.action_send);
        run(1000);
        edit.onBackPressed();
        // The negative answer leaves without saving the edits in the app.
        answer(AlertDialog.BUTTON_NEGATIVE);
        back();

        mainScreen.findViewById(R.id.btn_config_load).performClick();
        run(1000);
        // The button's label is back to its idle text once the load is done.
        assertEquals("Load From Valve", ((TextView) mainScreen.findViewById(R.id.btn_config_load)).getText().toString());
        ConfigEditActivity loaded = open();
        // The loaded config is named Valve and carries the same four fills that were sent.
        assertEquals("Valve", text(loaded, R.id.txt_config_name));
        assertEquals(Arrays.asList("8.88 oz", "10.10 oz", "13.13 oz", "20.20 oz"), fills(loaded));
        return loaded;
    }

    @Test
    public void sendWritesTheOldLayoutAndLoadReadsItBackOn904() throws Exception
    {
        ConfigEditActivity loaded = sendThenLoad(904, 0, false);
        // Coke sent on 904 must match getOldBytes byte for byte at valve memory 1 through 22,
        // which copyOfRange(1, 23) selects.
        assertArrayEquals(TheApp.theApp.configs.getConfigByName("Coke").getOldBytes(),
            Arrays.copyOfRange(valve.memory, 1, 23));
        assertEquals("9.00", text(loaded, R.id.txt_config_ratio));
        assertEquals("Yes", text(loaded, R.id.lbl_config_carb));
    }

    @Test
    public void sendWritesTheNewLayoutAndLoadReadsItBackOn906() throws Exception
    {
        ConfigEditActivity loaded = sendThenLoad(906, 1, true);
        // On 906, 0x1D appears 38 times in what the valve received, the same count as the 38-byte
        // new layout checked in ConfigRulesTest.
        assertEquals(38, Collections.frequency(valve.received, 0x1D));
        // Diet Coke's 3.25 and the toggled No both come back, so the new layout carries both.
        assertEquals("3.25", text(loaded, R.id.txt_config_ratio));
        assertEquals("No", text(loaded, R.id.lbl_config_carb));
    }

    @Test
    public void leavingDuringALoadFromValveOpensNothing() throws Exception
    {
        valveInRange(906);
        preferValve();
        MainActivity mainScreen = start();
        mainScreen.findViewById(R.id.btn_config_load).performClick();
        mainScreen.onBackPressed();
        back();
        run(1000);
        // Leaving the main screen before run(1000) finishes the load means that no editor is
        // started afterwards.
        assertNull(shadowOf(mainScreen).getNextStartedActivity());
    }

    @Test
    public void sizeEditKeepsItsLimitsAndTheListShowsTheNewFill() throws Exception
    {
        MainActivity mainScreen = start();
        ConfigEditActivity edit = openConfig(mainScreen, 0);
        // Saving as Cola first makes a stored copy whose Small size the last check reads.
        menu(edit, R.id.action_save, "Cola");
        tapRow((ListView) edit.findViewById(R.id.list_config_sizes), 0);
        SizeEditActivity size = open();
        EditText fill = (EditText) size.findViewById(R.id.txt_size_fill);
        EditText settle = (EditText) size.findViewById(R.id.txt_size_settle);
        EditText topoff = (EditText) size.findViewById(R.id.txt_size_topoff);
        // With the default settings the fill unit is oz.
        assertEquals("oz", ((TextView) size.findViewById(R.id.lbl_size_fill_units)).getText().toString());

        fill.requestFocus();
        fill.setText("2");
        topoff.requestFocus();
        assertEquals("Please enter a valid Fill volume", ShadowToast.getTextOfLatestToast());
        // A fill of 2 is refused when the field loses focus and is replaced with 3.00.
        assertEquals("3.00", fill.getText().toString());

        topoff.setText("1");
        settle.requestFocus();
        assertEquals("Please enter a Settle Time before entering a Topoff", ShadowToast.getTextOfLatestToast());
        // A topoff while settle is still zero is refused and reset to 0.00.
        assertEquals("0.00", topoff.getText().toString());

        settle.setText("60");
        fill.requestFocus();
        assertEquals("Please enter a time of 51s or less", ShadowToast.getTextOfLatestToast());
        // A settle of 60 is clamped to the 51.0 limit rather than restored to its old value.
        assertEquals("51.0", settle.getText().toString());

        topoff.requestFocus();
        topoff.setText("250");
        fill.requestFocus();
        assertEquals("Please enter a value less than 200oz", ShadowToast.getTextOfLatestToast());
        // A 250 oz topoff is clamped to 200.00.
        assertEquals("200.00", topoff.getText().toString());

        fill.setText("12.5");
        size.findViewById(R.id.btn_save).performClick();
        back();
        // The list re-sorts by fill, so Small's 12.50 now sits second, after 10.10.
        assertEquals(Arrays.asList("10.10 oz", "12.50 oz", "13.13 oz", "20.20 oz"), fills(edit));
        // The stored Cola still holds 9093, which is 8.88 oz in 1/1024 oz steps (9093 / 1024 =
        // 8.88), since Cola was not saved again after the size edit.
        assertEquals(9093, TheApp.theApp.configs.getConfigByName("Cola").getSizeByName("Small").mVolume);
    }

    @Test
    public void sizeBackCapsAPercentTopoffAndTakesAnEmptyField() throws Exception
    {
        MainActivity mainScreen = start();
        // With useVolume off, the topoff is limited as a percent, as the 0-95% toast below shows.
        TheApp.theApp.useVolume = false;
        ConfigEditActivity edit = openConfig(mainScreen, 0);
        tapRow((ListView) edit.findViewById(R.id.list_config_sizes), 0);
        SizeEditActivity size = open();
        EditText settle = (EditText) size.findViewById(R.id.txt_size_settle);
        EditText topoff = (EditText) size.findViewById(R.id.txt_size_topoff);
        // Taken from selectedConfig, the object the size editor changes, rather than from the
        // stored list.
        SizeDocument small = TheApp.theApp.selectedConfig.getSizeByName("Small");

        settle.requestFocus();
        settle.setText("2");
        topoff.requestFocus();
        topoff.setText("120");
        size.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter a value between 0-95%", ShadowToast.getTextOfLatestToast());
        // A save with 120 shows the range toast and stores 95, the top of the range.
        assertEquals("95.0", small.toTopoffValue(true, false, false));

        topoff.setText("");
        size.findViewById(R.id.btn_save).performClick();
        back();
        // An empty topoff is taken as 0 on save, and the editor then leaves.
        assertEquals("0.0", small.toTopoffValue(true, false, false));
    }
}
