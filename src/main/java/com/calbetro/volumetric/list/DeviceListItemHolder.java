package com.calbetro.volumetric.list;

import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

/**
 * Class that stores modifiable references to the GUI elements in one device list item
 */
public class DeviceListItemHolder {
    /**
     * Holds one row's name label and the Bluetooth device it shows.
     */
    public TextView lblName;
    /**
     * Stays null until a device is assigned to the row.
     */
    public BluetoothDevice theDevice = null;
}
