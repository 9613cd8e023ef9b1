package com.calbetro.volumetric.btle;

/**
 * Told when a command sequence handed to BlueManager.processSequence has finished.
 */
public interface ISequenceCallback
{
    /**
     * Called on the main thread after BlueManager cleared the sequence, so it may start another.
     */
    void sequenceComplete(AbstractCommandSequencer cs);
}
