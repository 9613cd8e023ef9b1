/*
 * Sends a fixed 0x11 command, then a one-byte 0x30 command that carries the factor, and finishes
 * after the second response. Before it builds the second command, it stores the factor and a
 * derived 11-entry table on the BlueManager instance. Those fields therefore change as soon as the
 * command is built, whether or not the device answers.
 */
package com.calbetro.volumetric.btle;

import java.util.ArrayList;

public class SetRatioFactorCS extends AbstractCommandSequencer
{
    private int factor = 0;

    public SetRatioFactorCS(int _factor)
    {
        factor = _factor;
    }

    private enum Sequence { not_started, unlock, set_factor }

    private Sequence currentState = Sequence.not_started;

    public int[] getNextCommand()
    {
        int[] cmd = null;

        switch (currentState)
        {
            case not_started:
                currentState = Sequence.unlock;
                cmd = new int[] {0xB1, 0x11, 2, 0x3C, 0x24};
                break;

            case unlock:
                currentState = Sequence.set_factor;
                rebuildFactorTable(factor);
                cmd = new int[] {0xB1, 0x30, 1, factor };
                break;
        }

        return cmd;
    }

    /**
     * Stores the ratio factor and rebuilds the ratio table from it
     */
    private void rebuildFactorTable(int _factor)
    {
        BlueManager bm = BlueManager.getInstance();

        bm.ratioFactor = _factor;

        ArrayList<Integer> rt = new ArrayList<>(12);
        int i = 0;

        // Entry i is factor*(i+2)/8, rounded. Entries 0–6 use bit 2 to round to the nearest whole
        // number, halves going up. Entries 7–10 use bit 3 to round to the nearest even number. For
        // factor 10, entry 0 has v=20, which gives 2 plus 1, so 3. Entry 7 has v=90, which gives
        // 10 plus 2, so 12.
        for (i = 0; i < 11; i++)
        {
            int v = (_factor * (i + 2));
            int res = v;

            if (i >= 7)
            {
                res = (v >> 3) & ~1;
                if ((v & 8) > 0)
                {
                    res += 2;
                }
            }
            else
            {
                res = (v >> 3);
                if ((v & 4) > 0)
                {
                    res++;
                }
            }

            rt.add(res);
        }

        bm.ratioTable = rt;
    }


    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        ProcessResult pr = ProcessResult.do_done;

        switch (currentState)
        {
            case unlock:
                pr = ProcessResult.do_next;
                break;

            case set_factor:
                pr = ProcessResult.do_done;
                break;
        }

        return pr;
    }
}
