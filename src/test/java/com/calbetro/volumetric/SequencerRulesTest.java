/*
 * Feeds ValveVersionCS its replies one frame at a time through processResponse, then checks the
 * fields it fills and whether it asks for the next step or stops. Each frame here is 0xB1, a code,
 * a count and then that many values. A 0x19 reply of 0xFF ends the sequence at protocol 900, while
 * 0x05 continues on to the 0x23 and 0x22 replies.
 */
package com.calbetro.volumetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.AbstractCommandSequencer.ProcessResult;
import com.calbetro.volumetric.btle.ValveVersionCS;

import org.junit.Test;

/**
 * ValveVersionCS's reading of the valve's version replies, through the sequencer base's frames.
 */
public class SequencerRulesTest
{
    /**
     * Narrows each int to a byte so frames can be written as hex ints; 0xFF becomes -1 in the
     * array.
     */
    private static ProcessResult reply(AbstractCommandSequencer cs, int... frame)
    {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++)
        {
            bytes[i] = (byte) frame[i];
        }
        return cs.processResponse(bytes);
    }

    @Test
    public void valveVersionReadsProtocolAndFlagsAndStopsEarlyForOldDongles()
    {
        ValveVersionCS old = new ValveVersionCS();
        assertEquals(ProcessResult.do_next, reply(old, 0xB1, 0x17, 1, 0x29));
        assertTrue(old.isCarb);
        assertTrue(old.isSingle);
        assertEquals(ProcessResult.do_next, reply(old, 0xB1, 0x18, 1, 0x18));
        assertEquals(108, old.dongleVersion);
        // An 0xFF in the 0x19 reply stops the sequence early, with protocol 900 and no valve
        // version.
        assertEquals(ProcessResult.do_done, reply(old, 0xB1, 0x19, 1, 0xFF));
        assertEquals(900, old.protocol);
        assertEquals(0, old.valveVersion);

        ValveVersionCS vv = new ValveVersionCS();
        reply(vv, 0xB1, 0x17, 1, 0x89);
        assertFalse(vv.isCarb);
        assertFalse(vv.isSingle);
        reply(vv, 0xB1, 0x18, 1, 0x1A);
        // 0x05 gives protocol 905 and asks for more, so the 0x23 and 0x22 replies follow.
        assertEquals(ProcessResult.do_next, reply(vv, 0xB1, 0x19, 1, 0x05));
        assertEquals(905, vv.protocol);
        reply(vv, 0xB1, 0x23, 2, 5, 3);
        // The two values 5 and 3 combine into 305.
        assertEquals(305, vv.valveVersion);
        assertEquals(ProcessResult.do_done, reply(vv, 0xB1, 0x22, 1, 4));
        assertEquals(4, vv.modelIndex);
    }
}
