package com.calbetro.volumetric.btle;

/**
 * Writes the value to two byte-wide registers through the same 0x1D command that SetCPOCS uses:
 * the low byte goes to 0x06, then the high byte to 0x07.
 */
public class SetOPPCS extends AbstractCommandSequencer
{
    private int opp = 0;

    public SetOPPCS(int _opp)
    {
        opp = _opp;
    }

    private enum Sequence { not_started, set_opp_1, set_opp_2 }

    private Sequence currentState = Sequence.not_started;

    public int[] getNextCommand()
    {
        int[] cmd = null;

        switch (currentState)
        {
            case not_started:
                currentState = Sequence.set_opp_1;
                // Low byte first. For example, opp 0x0150 sends 0x50 here and 0x01 next.
                cmd = new int[] {0xB1, 0x1D, 2, 0x06, (opp & 0xff) };
                break;

            case set_opp_1:
                currentState = Sequence.set_opp_2;
                cmd = new int[] {0xB1, 0x1D, 2, 0x07, ((opp & 0xff00) >> 8) };
                break;
        }

        return cmd;
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        ProcessResult pr = ProcessResult.do_done;

        switch (currentState)
        {
            // The first response arrives in state set_opp_1, so the high byte still has to follow.
            case set_opp_1:
                pr = ProcessResult.do_next;
                break;

            case set_opp_2:
                pr = ProcessResult.do_done;
                break;
        }

        return pr;
    }
}
