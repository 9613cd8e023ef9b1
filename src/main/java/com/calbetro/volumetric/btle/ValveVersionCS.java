/*
 * Queries the device with up to five no-payload commands in the order 0x17, 0x18, 0x19, 0x23, 0x22
 * and decodes each reply into public fields that callers read afterward. getNextCommand walks a
 * fixed state chain. handleResponse picks its branch by the reply's command key, not by the state,
 * and returns do_next until the model reply or the early stop on old dongles.
 */
package com.calbetro.volumetric.btle;

/**
 * Gets information about the valve version
 */

public class ValveVersionCS extends AbstractCommandSequencer
{
    private enum Sequence { not_started, get_version, get_dongle, get_valve_minor, get_real_version, get_model }
    private Sequence currentState = Sequence.not_started;
    public char originalVersion = 0;
    public boolean isCarb = false, isSingle = false;
    public int protocol = 0, dongleVersion = 0, valveVersion = 0, modelIndex = 0;

    public int[] getNextCommand()
    {
        int[] cmd = null;

        switch (currentState)
        {
            case not_started:
                currentState = Sequence.get_version;
                cmd = new int[] {0xB1, 0x17, 0};
                break;

            case get_version:
                currentState = Sequence.get_dongle;
                cmd = new int[] {0xB1, 0x18, 0};
                break;

            case get_dongle:
                currentState = Sequence.get_valve_minor;
                cmd = new int[] {0xB1, 0x19, 0};
                break;

            case get_valve_minor:
                currentState = Sequence.get_real_version;
                cmd = new int[] {0xB1, 0x23, 0};
                break;

            case get_real_version:
                currentState = Sequence.get_model;
                cmd = new int[] {0xB1, 0x22, 0};
                break;
        }

        return cmd;
    }

    protected ProcessResult handleResponse(char cmd_key, char val_length, char val_data1, char val_data2)
    {
        // The nibble split is done for every reply, so 0x6A gives major 6 and minor 10.
        int major = (val_data1 & 0xF0) >> 4;
        int minor = val_data1 & 0xF;

        if (cmd_key == Command.cmd_get_version.getValue())
        {
            originalVersion = val_data1;
            // Bit 7 clear sets isCarb and bit 5 set sets isSingle. Protocol starts as the low
            // nibble in hundreds, so 0x29 gives isCarb, isSingle and 900.
            isCarb = (val_data1 & 0x80) == 0;
            isSingle = (val_data1 & 0x20) > 0;
            protocol = minor * 100;
        }
        else if (cmd_key == Command.cmd_get_dongle.getValue())
        {
            dongleVersion = major * 100 + minor;
        }
        else if (cmd_key == Command.cmd_get_valve_minor.getValue())
        {
            // A reply of 255 leaves protocol unchanged. Otherwise its low nibble is added, so 900
            // plus 4 gives 904.
            if (val_data1 != 255)
            {
                protocol += minor;
            }

            // A dongleVersion of 108 or less, such as major 1 with minor 8, ends the sequence
            // here. The 0x23 and 0x22 queries are then never sent, and valveVersion and modelIndex
            // stay 0.
            if (dongleVersion <= 108)
            {
                return ProcessResult.do_done;
            }
        }
        else if (cmd_key == Command.cmd_get_real_version.getValue())
        {
            // The two bytes are combined in base 100, not 256, so data2 2 with data1 15 gives 215.
            valveVersion = val_data2 * 100 + val_data1;
        }
        else if (cmd_key == Command.cmd_get_model.getValue())
        {
            modelIndex = val_data1;

            // Protocol 904 forces modelIndex to 0 whatever the reply says.
            if (protocol == 904)
            {
                modelIndex = 0;
            }

            return ProcessResult.do_done;
        }

        return ProcessResult.do_next;
    }
}
