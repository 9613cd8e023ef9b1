package com.calbetro.volumetric.btle;

/**
 * Pours for five seconds; the valve answers when the pour ends.
 */
public class Pour5SecsCS extends AbstractCommandSequencer
{
    public int[] getNextCommand()
    {
        // Key 0x13 with no data; any reply ends the sequence.
        return new int[] {0xB1, 0x13, 0};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        return ProcessResult.do_done;
    }
}
