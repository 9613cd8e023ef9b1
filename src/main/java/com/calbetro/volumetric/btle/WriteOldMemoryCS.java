/*
 * Writes memTable entries with 0x11 commands, one per exchange, sending entry i to address i+1 for
 * addresses 1 to 22. It finishes after the 22nd response, so memTable needs at least 22 entries.
 */
package com.calbetro.volumetric.btle;

public class WriteOldMemoryCS extends AbstractCommandSequencer
{
    public int[] memTable = null;
    private int currentIndex = 0;

    public WriteOldMemoryCS(int[] _memTable)
    {
        memTable = _memTable;
    }

    public int[] getNextCommand()
    {
        return new int[] {0xB1, 0x11, 2, (currentIndex + 1), memTable[currentIndex] };
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        currentIndex += 1;

        return (currentIndex == 22) ? ProcessResult.do_done : ProcessResult.do_next;
    }
}
