/*
 * Writes memTable entries one per exchange with 0x1D commands, pairing entry i with address
 * addressTable[i]. It finishes after the 38th response. The index advances only on a response, so
 * getNextCommand repeats the same write until one arrives.
 */
package com.calbetro.volumetric.btle;

public class WriteNewMemoryCS extends AbstractCommandSequencer
{
    static int[] addressTable = new int[]
    {
        0x01, 0x02, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x10,
        0x11, 0x12, 0x13, 0x18, 0x19, 0x1a, 0x1b, 0x1c,
        0x20, 0x21, 0x22, 0x23, 0x28, 0x29, 0x2a, 0x2b,
        0x2c, 0x30, 0x31, 0x32, 0x33, 0x38, 0x39, 0x3a,
        0x3b, 0x3c, 0x40, 0x41, 0x42, 0x43,
    };

    public int[] memTable = null;
    private int currentIndex = 0;

    public WriteNewMemoryCS(int[] _memTable)
    {
        memTable = _memTable;
    }

    public int[] getNextCommand()
    {
        return new int[] {0xB1, 0x1D, 2, addressTable[currentIndex], memTable[currentIndex] };
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        currentIndex += 1;

        // The address table holds 38 entries, so memTable needs at least 38 entries.
        return (currentIndex == 38) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
