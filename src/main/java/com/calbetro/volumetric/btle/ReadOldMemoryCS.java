package com.calbetro.volumetric.btle;

/**
 * Reads registers 1 through 22 into memTable[0] to memTable[21], one per round trip: the layout
 * WriteOldMemoryCS writes.
 */
public class ReadOldMemoryCS extends AbstractCommandSequencer
{
    public int[] memTable = new int[22];
    private int currentIndex = 0;

    public int[] getNextCommand()
    {
        // Registers start at 1: index 0 asks for register 1.
        return new int[] {0xB1, 0x10, 1, (currentIndex + 1)};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        // Register n goes to memTable[n - 1]; only the first data byte is kept.
        memTable[currentIndex] = val_data1;
        currentIndex += 1;

        // Done after 22 round trips.
        return (currentIndex == 22) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
