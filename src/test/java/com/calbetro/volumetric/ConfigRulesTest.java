/*
 * Checks the data rules beneath the configuration screens without driving any view. A four-size
 * config built by config() goes out through ConfigDocument's old and new byte layouts and comes
 * back through the ConfigDocument(int[]) constructor. counts2Ratio is tested alone against a fixed
 * table, SizeDocument converts between mL, oz and percent, and ConfigModel saves to its file and
 * reloads from it. Sizes are held in 1/1024 oz steps and settle in fifth-second steps, as the
 * expected raw values show.
 */
package com.calbetro.volumetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.dom.ConfigModel;
import com.calbetro.volumetric.dom.SizeDocument;
import com.calbetro.volumetric.valve.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the configuration jobs: ConfigDocument's byte layouts, counts2Ratio,
 * SizeDocument's units and ConfigModel's file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest extends AppSession
{
    /** A config whose first size has a topoff but no settle, the others both. */
    private static ConfigDocument config(double ratio, boolean carb, double firstOz)
    {
        ConfigDocument config = new ConfigDocument();
        config.setName("Test");
        config.setRatioFromDisplay(ratio);
        config.setCarb(carb);
        for (int i = 0; i < 4; i++)
        {
            SizeDocument size = new SizeDocument("Size" + i);
            // Size i, for i from 1 to 3, gets 10 + i oz, so those sizes hold 11, 12 and 13 oz.
            size.setVolumeWithOz(i == 0 ? firstOz : 10 + i);
            // Only the first size has zero settle, which gives the case of a topoff without a
            // settle.
            size.setSettleWithSeconds(i == 0 ? 0 : 2.0);
            size.setTopoffWithOz(1.0);
            config.addItem(size);
        }
        return config;
    }

    /**
     * The first size's topoff is expected back as 0 although 1 oz was set; the other three keep 10
     * + i oz, 2 s and 1 oz within rounding.
     */
    private static void assertSizes(ConfigDocument read, double firstOz)
    {
        assertEquals(firstOz, read.sizes.get(0).getVolumeAsOz(), 0.005);
        assertEquals(0, read.sizes.get(0).mTopoff);
        for (int i = 1; i < 4; i++)
        {
            assertEquals(10 + i, read.sizes.get(i).getVolumeAsOz(), 0.005);
            assertEquals(2.0, read.sizes.get(i).getSettleAsSeconds(), 0.001);
            assertEquals(1.0, read.sizes.get(i).getTopoffAsOz(), 0.005);
        }
    }

    @Test
    public void oldLayoutHalvesRatiosAboveNineAndReadsBackSizes()
    {
        // The old layout's bytes depend on this table and version, so both are set before any
        // bytes are built.
        bm.ratioTable = Arrays.asList(20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120);
        bm.originalVersion = 0x09;

        int[] bytes = config(10.4, false, 8.0).getOldBytes();
        // 10.4 is above nine, so it is halved to 5.2 and stored in tenths as 52; the 5.5 below is
        // stored unhalved as 55.
        assertEquals(52, bytes[0]);
        // The low bits carry the 0x09 set as the version; 0x80 and 0x20 appear in this non-carb,
        // above-nine case, and neither appears for the carb 5.5 case below.
        assertEquals(0x80 | 0x20 | 0x09, bytes[1]);
        ConfigDocument read = new ConfigDocument(bytes);
        assertEquals(10.4, read.getRatioForDisplay(), 0.001);
        assertFalse(read.isCarb());
        assertSizes(read, 8.0);

        bytes = config(5.5, true, 8.0).getOldBytes();
        assertEquals(55, bytes[0]);
        assertEquals(0x09, bytes[1]);
        assertEquals(5.5, new ConfigDocument(bytes).getRatioForDisplay(), 0.001);
    }

    @Test
    public void oldLayoutSearchesTheClosestCountOnEitherSide()
    {
        bm.originalVersion = 0x09;
        bm.ratioTable = Arrays.asList(30, 45, 60, 75, 90, 105, 120, 136, 150, 166, 180);
        HashMap<String, String> fromFile = new HashMap<>();
        // A ratio of 205 read from the file goes out as byte 77 with the 0x20 bit set, and it
        // reads back as 10.3.
        fromFile.put("ratio", "205");
        ConfigDocument config = new ConfigDocument(fromFile);
        config.sizes = config(5.0, true, 8.0).sizes;
        int[] bytes = config.getOldBytes();
        assertEquals(77, bytes[0]);
        assertEquals(0x20, bytes[1] & 0x20);
        assertEquals(10.3, new ConfigDocument(bytes).getRatioForDisplay(), 0.001);

        // With a different table, 4.25 goes out as 41 and reads back as 4.2.
        bm.ratioTable = Arrays.asList(19, 29, 39, 48, 58, 67, 77, 86, 96, 106, 116);
        bytes = config(4.25, true, 8.0).getOldBytes();
        assertEquals(41, bytes[0]);
        assertEquals(4.2, new ConfigDocument(bytes).getRatioForDisplay(), 0.001);
    }

    @Test
    public void newLayoutKeepsThirtyTwoBitVolumes()
    {
        int[] bytes = config(4.5, true, 100.0).getNewBytes();
        // The new layout is 38 bytes; a ratio of 4.5 becomes 90 in byte 0, and byte 1 is 0 for
        // this carb config.
        assertEquals(38, bytes.length);
        assertEquals(90, bytes[0]);
        assertEquals(0, bytes[1]);
        // The first fill of 100 oz is 102400 in 1/1024 oz steps, or 0x00019000, written low byte
        // first as 00 90 01 00, so it needs all four bytes.
        assertEquals(Arrays.asList(0x00, 0x90, 0x01, 0x00),
            Arrays.asList(bytes[2], bytes[3], bytes[4], bytes[5]));

        ConfigDocument read = new ConfigDocument(bytes);
        assertEquals(4.5, read.getRatioForDisplay(), 0.001);
        assertTrue(read.isCarb());
        assertSizes(read, 100.0);
    }

    @Test
    public void counts2RatioSnapsBetweenEntriesAndCapsAboveTen()
    {
        ConfigDocument config = new ConfigDocument();
        int[] lookup = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100};

        // A count below the first entry gives 200, and one above the last gives the 1200 cap; an
        // exact entry such as 400 gives the step after it, 500.
        assertEquals(200, config.counts2Ratio(50, lookup));
        assertEquals(1200, config.counts2Ratio(1150, lookup));
        assertEquals(500, config.counts2Ratio(400, lookup));
        // Between 100 and 200, 112 gives 210, 118 gives 215 and 119 gives 220, so results land on
        // multiples of 5.
        assertEquals(210, config.counts2Ratio(112, lookup));
        assertEquals(215, config.counts2Ratio(118, lookup));
        assertEquals(220, config.counts2Ratio(119, lookup));
        // Near the top, 1051 gives 1150 and 1095 gives 1190, both below the 1200 cap.
        assertEquals(1150, config.counts2Ratio(1051, lookup));
        assertEquals(1190, config.counts2Ratio(1095, lookup));
    }

    @Test
    public void sizeUnitsConvertMetricAndPercent()
    {
        SizeDocument size = new SizeDocument("Small");
        size.setVolume(100, false);
        // 100 mL is 3.3814 oz, and 3.3814 × 1024 = 3462.5, which is stored as 3462.
        assertEquals(3462, size.mVolume);
        assertEquals("100.0 mL", size.toFillValue(false, true));
        assertEquals("3.38 oz", size.toFillValue(true, true));

        size.setTopoff(50, false, true);
        // A metric topoff of 50 is half of 100 mL, so it is half the steps: 1731.
        assertEquals(1731, size.mTopoff);
        assertEquals("50.0", size.toTopoffValue(false, true, false));

        size.setVolumeWithOz1024(1000);
        size.setTopoff(33.3, true, false);
        // With the fill set to 1000 raw steps, a topoff of 33.3 percent is 333 steps.
        assertEquals(333, size.mTopoff);
        assertEquals("33.3 %", size.toTopoffValue(true, false, true));
        assertEquals("%", size.toTopoffUnits(true, false));
    }

    /** Reloads the model from the file; true when it succeeded. */
    private static boolean reload(ConfigModel model) throws Exception
    {
        // A one-slot array lets the anonymous callback set the result; null means that neither
        // callback has run yet.
        Boolean[] result = {null};
        model.fullReload(new ServiceCallbackHandler()
        {
            public void success()
            {
                result[0] = true;
            }

            public void failure()
            {
                result[0] = false;
            }
        });
        // Phone.runUntil runs until a callback has filled the slot, so the reload has finished
        // whichever way it ended.
        Phone.runUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void modelReloadFailsOnABrokenFileAndGivesTheDefaultsForOneWithoutConfigs() throws Exception
    {
        File file = UtilityHelper.getFileLocation(C.App.FILE_NAME);
        file.getParentFile().mkdirs();
        // A truncated XML file must make the reload end through failure().
        Files.write(file.toPath(), "<configs><config>".getBytes("UTF-8"));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected while the broken file reloads, and
        // finally puts the earlier handler back so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try
        {
            assertFalse(reload(new ConfigModel()));
            // The pause gives any thread still running time to throw before crashes is checked.
            Thread.sleep(200);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);

        // A well-formed file with no config elements reloads as a success and yields the three
        // defaults, with Coke first.
        Files.write(file.toPath(), "<configs></configs>".getBytes("UTF-8"));
        ConfigModel model = new ConfigModel();
        assertTrue(reload(model));
        assertEquals(3, model.getList().size());
        assertEquals("Coke", model.getList().get(0).getName());
    }

    @Test
    public void modelSavesAndReloadsEverySizeField() throws Exception
    {
        ConfigModel model = new ConfigModel();
        model.addItem(config(4.5, true, 8.0));
        // save() writes the single config, and a new ConfigModel then reads it back from the file.
        model.save();

        ConfigModel reloaded = new ConfigModel();
        assertTrue(reload(reloaded));

        ConfigDocument read = reloaded.getConfigByName("Test");
        assertEquals(1, reloaded.getList().size());
        assertTrue(read.isCarb());
        assertEquals(4.5, read.getRatioForDisplay(), 0.001);
        assertEquals("Size0", read.sizes.get(0).getName());
        // Through the file, Size0 keeps its 1024 topoff (1 oz) with settle 0, unlike through the
        // byte layouts; the others keep (10 + i) × 1024 and settle 10 for 2 s.
        assertEquals(0, read.sizes.get(0).mSettle);
        assertEquals(1024, read.sizes.get(0).mTopoff);
        for (int i = 1; i < 4; i++)
        {
            assertEquals((10 + i) * 1024, read.sizes.get(i).mVolume);
            assertEquals(10, read.sizes.get(i).mSettle);
            assertEquals(1024, read.sizes.get(i).mTopoff);
        }
    }
}
