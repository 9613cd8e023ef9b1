/*
 * Splits the value into two bytes and sends each as a 0x1D write, the low byte to 0x04 and then
 * the high byte to 0x05. Each getNextCommand call advances the state before it builds its command,
 * so handleResponse sees the state of the command just answered and asks for the next write only
 * after the first reply.
 */
package com.calbetro.volumetric.btle;

public class SetCPOCS extends AbstractCommandSequencer
{
    private int cpo = 0;

    public SetCPOCS(int _cpo)
    {
        cpo = _cpo;
    }

    private enum Sequence { not_started, set_cpo_1, set_cpo_2 }

    private Sequence currentState = Sequence.not_started;

    public int[] getNextCommand()
    {
        int[] cmd = null;

        switch (currentState)
        {
            case not_started:
                currentState = Sequence.set_cpo_1;
                cmd = new int[] {0xB1, 0x1D, 2, 0x04, (cpo & 0xff) };
                break;

            case set_cpo_1:
                currentState = Sequence.set_cpo_2;
                // Only bits 8–15 are sent and higher bits are dropped, so 0x12345 sends 0x45 first
                // and 0x23 here.
                cmd = new int[] {0xB1, 0x1D, 2, 0x05, ((cpo & 0xff00) >> 8) };
                break;
        }

        return cmd;
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        ProcessResult pr = ProcessResult.do_done;

        switch (currentState)
        {
            case set_cpo_1:
                pr = ProcessResult.do_next;
                break;

            case set_cpo_2:
                pr = ProcessResult.do_done;
                break;
        }

        return pr;
    }
}
