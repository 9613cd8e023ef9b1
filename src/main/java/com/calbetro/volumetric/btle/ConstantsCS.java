package com.calbetro.volumetric.btle;

/**
 * Reads the valve's constants from the registers SetCPOCS and SetOPPCS write: cpo from 0x04 (low)
 * and 0x05 (high), opp from 0x06 (low) and 0x07 (high), and the non-carb constant nco from 0x03.
 */
public class ConstantsCS extends AbstractCommandSequencer
{
    /**
     * Keep this order: each low byte's case sets cpo or opp, and the high byte's case adds to it.
     */
    private static int[] registers = new int[] {0x03, 0x04, 0x05, 0x06, 0x07};

    public int cpo = 0, nco = 0, opp = 0;
    private int currentIndex = 0;

    public int[] getNextCommand()
    {
        // Key 0x1C reads the one register at currentIndex.
        return new int[] {0xB1, 0x1C, 1, registers[currentIndex]};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        switch (registers[currentIndex])
        {
            case 0x03:
                nco = val_data1;
                break;

            case 0x04:
                cpo = val_data1;
                break;

            case 0x05:
                // Example: 0x66 then 0x01 give 102 + 1 * 256 = 358.
                cpo += val_data1 * 256;
                break;

            case 0x06:
                opp = val_data1;
                break;

            case 0x07:
                opp += val_data1 * 256;
                break;
        }
        currentIndex += 1;

        // Five round trips. After do_done, getNextCommand would index past the table.
        return (currentIndex == registers.length) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
