/*
 * Sends the single no-payload 0x16 command and reports done on whatever response arrives, so the
 * sequence is one exchange.
 */
package com.calbetro.volumetric.btle;

public class StopCS extends AbstractCommandSequencer
{
    public StopCS()
    {
    }

    public int[] getNextCommand()
    {
        return new int[]{0xB1, 0x16, 0};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        return ProcessResult.do_done;
    }
}
