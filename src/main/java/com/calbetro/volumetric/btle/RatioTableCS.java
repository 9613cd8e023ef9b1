package com.calbetro.volumetric.btle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the valve's ratio table, one entry per round trip: 11 counts for the ratios 2 through 12.
 */
public class RatioTableCS extends AbstractCommandSequencer
{
    /**
     * Index 0 holds ratio 2 and index 10 ratio 12. The size also picks the next entry to ask for.
     */
    public List<Integer> ratioTable = new ArrayList<>(11);

    public int[] getNextCommand()
    {
        // Asks for entry 0 through 10, the number already read.
        return new int[] {0xB1, 0x20, 1, ratioTable.size()};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        // A 16-bit little-endian count, as Water5SecsCS reads its counts.
        ratioTable.add((int)val_data2 * 256 + (int)val_data1);

        // Example: data 0x01, 0x02 read as 2 * 256 + 1 = 513.
        return (ratioTable.size() == 11) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
