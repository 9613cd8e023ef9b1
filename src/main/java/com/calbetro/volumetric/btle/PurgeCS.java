package com.calbetro.volumetric.btle;

/**
 * Starts a purge that runs until StopCS; done on the valve's answer.
 */
public class PurgeCS extends AbstractCommandSequencer
{
    public int[] getNextCommand()
    {
        // Key 0x15 with no data; the reply ends the sequence, not the purge.
        return new int[] {0xB1, 0x15, 0};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        return ProcessResult.do_done;
    }
}
