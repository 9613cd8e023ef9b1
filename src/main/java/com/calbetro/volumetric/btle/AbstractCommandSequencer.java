package com.calbetro.volumetric.btle;

/**
 * A series of commands to the valve. BlueManager writes each command getNextCommand gives and
 * hands the valve's reply to processResponse; do_next asks for the next command, do_done ends the
 * sequence.
 */
public abstract class AbstractCommandSequencer
{
    public enum ProcessResult { do_done, do_next }

    public enum Command
    {
        cmd_get_version(0x17), cmd_get_dongle(0x18), cmd_get_valve_minor(0x19),
        cmd_get_real_version(0x23), cmd_get_model(0x22);

        private final int value;

        Command(int _value)
        {
            value = _value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * A command is 0xB1, its key, the data length and the data. Null when there is none left.
     */
    public abstract int[] getNextCommand();

    /**
     * Gets the key, length and first two data bytes, each 0 to 255. Return do_next to be asked for
     * another command.
     */
    protected abstract ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2);

    /**
     * Splits one reply (0xB1, key, length, up to two data bytes) into its parts; a byte the reply
     * does not hold reads as 0.
     */
    public ProcessResult processResponse(byte[] reply)
    {
        // Index 0, the 0xB1 lead byte, is read but not passed on.
        char[] parts = new char[5];

        // At most five bytes are read, and any beyond are dropped.
        for (int i = 0; i < parts.length && i < reply.length; i++)
        {
            // Masking makes bytes 0x80 and up read as 128 to 255, not negative.
            parts[i] = (char) (reply[i] & 0xFF);
        }

        return handleResponse(parts[1], parts[2], parts[3], parts[4]);
    }
}
