package com.calbetro.volumetric.btle;

/**
 * Reads the 38 addresses WriteNewMemoryCS writes into memTable, in the same order, one per round
 * trip.
 */
public class ReadNewMemoryCS extends AbstractCommandSequencer
{
    /**
     * memTable[i] holds the byte at WriteNewMemoryCS.addressTable[i].
     */
    public int[] memTable = new int[38];
    private int currentIndex = 0;

    public int[] getNextCommand()
    {
        return new int[] {0xB1, 0x1C, 1, WriteNewMemoryCS.addressTable[currentIndex]};
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        // Only the first data byte is kept, one byte per address.
        memTable[currentIndex] = val_data1;
        currentIndex += 1;

        // addressTable needs at least 38 entries.
        return (currentIndex == 38) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
