/*
 * Sends one no-payload 0x12 command and stores the reply as a little-endian 16-bit count, so data1
 * 0x10 with data2 0x02 gives 528.
 */
package com.calbetro.volumetric.btle;

/**
 * Gets water counts for five seconds
 */

public class Water5SecsCS extends AbstractCommandSequencer
{
    public int counts = 0;

    public int[] getNextCommand()
    {
        return new int[] {0xB1, 0x12, 0};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        counts = val_data2 * 256 + val_data1;
        return ProcessResult.do_done;
    }
}
