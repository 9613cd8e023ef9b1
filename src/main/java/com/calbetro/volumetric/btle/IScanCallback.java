package com.calbetro.volumetric.btle;

import android.bluetooth.BluetoothDevice;

/**
 * Told what a device scan started through BlueManager finds, and how a connection goes.
 */
public interface IScanCallback
{
    /**
     * Called for every scan result passed on, repeats included.
     */
    void foundDevice(BluetoothDevice device);
    void stoppedScan();
    void connectFail();
    void connectSuccess();
    void connectStatus(String status);
}
