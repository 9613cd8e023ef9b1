/*
 * Keeps one shared link to the valve's dongle and feeds command sequencers over it. A timed scan
 * connects to the preferred dongle when it sees it, while an untimed one only reports devices.
 * Connecting takes three steps, each started from the callback of the one before: GATT connect,
 * service discovery, then the notification descriptor write. Only the last step sets connected.
 * Replies come back as notifications and go to the current AbstractCommandSequencer, whose next
 * command is written until it finishes. Stale GATT callbacks are dropped by comparing them with
 * the current gatt.
 */
package com.calbetro.volumetric.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.calbetro.volumetric.TheApp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the valve's dongle over Bluetooth LE: scans for it, connects to its serial service and
 * runs one command sequencer at a time over its characteristic. It also keeps what the valve
 * reported at connection, for the screens to show. Every Bluetooth callback is handled on the main
 * thread.
 */
public class BlueManager
{
    /**
     * The serial characteristic carries commands in both directions: they are written to it, and
     * replies arrive from it as notifications.
     */
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor of the serial characteristic is the
     * last connection step.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created on the first getInstance call and kept from then on; the test base class clears it
     * by reflection so each test gets a new one.
     */
    private static BlueManager instance = null;

    public List<Integer> ratioTable = new ArrayList<>();
    public int ratioFactor = 0;
    public char originalVersion = 0;
    public boolean isCarb = false, isSingle = false;
    public int protocol = 0, dongleVersion = 0, valveVersion = 0, modelIndex = 0;
    /**
     * These have the same names as the values ConstantsCS reads; getDisplayCPO, getDisplayNonCarb
     * and getDisplayOPP print them unformatted.
     */
    public int cpo = 0, nco = 0, opp = 0;
    public int waterCount = 0;

    /**
     * Bound to the main looper, so the Bluetooth callbacks and the scan timeout all change the
     * fields below from one thread, with no locking.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must be set through setAdapter before startDeviceScan, which calls startLeScan without a
     * null check; stopDeviceScan skips its call while this is null.
     */
    private BluetoothAdapter adapter = null;
    private BluetoothDevice selectedDevice = null;
    private BluetoothGatt gatt = null;
    /**
     * Set when services are discovered and cleared on disconnect; writeCommand uses it only while
     * connected is true, and connected is set only after this was found.
     */
    private BluetoothGattCharacteristic serial = null;
    private boolean connected = false;

    private IScanCallback scanCallback = null;
    /**
     * While true, found devices, stoppedScan, connection status, failure and success are all
     * withheld from scanCallback.
     */
    private boolean userQuitScan = false;
    /**
     * Only the timed scan sets this; the first matching device clears it, so a dongle that
     * advertises repeatedly is connected to only once.
     */
    private boolean connectPreferred = false;

    private AbstractCommandSequencer currentSequence = null;
    private ISequenceCallback sequenceCallback = null;

    public static BlueManager getInstance()
    {
        if (instance == null)
        {
            instance = new BlueManager();
        }
        return instance;
    }

    public void setAdapter(BluetoothAdapter _adapter)
    {
        adapter = _adapter;
    }

    //================================================================================
    // Scanning
    //================================================================================

    /**
     * Scans until stopDeviceScan, reporting each device seen through foundDevice.
     */
    public void startDeviceScan(IScanCallback callback)
    {
        // Stopping first also removes any pending scanTimeout, so a previous timed scan cannot end
        // this one.
        stopDeviceScan();
        scanCallback = callback;
        userQuitScan = false;
        connectPreferred = false;
        adapter.startLeScan(leScanCallback);
    }

    /**
     * Scans for the given time. The preferred dongle ends the scan and is connected to, with the
     * result through connectSuccess or connectFail; when the time runs out, stoppedScan.
     */
    public void startDeviceScan(IScanCallback callback, int ms)
    {
        startDeviceScan(callback);
        // Set after the untimed start because that call resets it to false.
        connectPreferred = true;
        handler.postDelayed(scanTimeout, ms);
    }

    public void stopDeviceScan()
    {
        handler.removeCallbacks(scanTimeout);
        if (adapter != null)
        {
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Set when the user leaves the scan screen: the scan it started reports nothing more.
     */
    public void setUserQuitScan(boolean quit)
    {
        userQuitScan = quit;
    }

    private Runnable scanTimeout = new Runnable()
    {
        public void run()
        {
            stopDeviceScan();
            if (!userQuitScan)
            {
                // Reached only when the preferred dongle was not seen in time, since finding it
                // calls stopDeviceScan, which removes this runnable.
                scanCallback.stoppedScan();
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (userQuitScan)
                    {
                        return;
                    }
                    // preferredDongleInternal is the receiver of equals, so it must not be null; a
                    // device without a name never matches.
                    if (connectPreferred && TheApp.theApp.preferredDongleInternal.equals(device.getName()))
                    {
                        connectPreferred = false;
                        stopDeviceScan();
                        // The device being connected is still passed to foundDevice just below.
                        connect(device);
                    }
                    scanCallback.foundDevice(device);
                }
            });
        }
    };

    //================================================================================
    // Connection
    //================================================================================

    public void setSelectedDevice(BluetoothDevice device)
    {
        selectedDevice = device;
    }

    public boolean hasSelectedDevice()
    {
        return selectedDevice != null;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Opens GATT to the device, discovers its serial service and turns on notifications of its
     * characteristic, then connectSuccess; connectFail when any step fails.
     */
    public void connect(BluetoothDevice device)
    {
        disconnect();
        selectedDevice = device;
        connectStatus("Connecting.");
        gatt = device.connectGatt(TheApp.theApp, false, gattCallback);
        if (gatt == null)
        {
            connectFail();
        }
    }

    public void disconnect()
    {
        // Setting gatt to null makes any callback still queued for the old link fail the identity
        // check; no scanCallback method is told of this disconnect.
        connected = false;
        serial = null;
        if (gatt != null)
        {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void connectStatus(String status)
    {
        if (scanCallback != null && !userQuitScan)
        {
            scanCallback.connectStatus(status);
        }
    }

    private void connectFail()
    {
        // The link is torn down before reporting, so the callback already sees isConnected as
        // false.
        disconnect();
        if (scanCallback != null && !userQuitScan)
        {
            scanCallback.connectFail();
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt theGatt, final int status, final int newState)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (theGatt != gatt)
                    {
                        return;
                    }
                    // Any other combination of status and state, such as a connecting state,
                    // matches neither branch and is ignored.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        connectStatus("Connecting..");
                        if (!gatt.discoverServices())
                        {
                            connectFail();
                        }
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        // A link lost before it was ready is a failed connection.
                        if (connected)
                        {
                            // Once the link was ready, losing it clears the state quietly:
                            // isConnected turns false and no scanCallback method is called.
                            disconnect();
                        }
                        else
                        {
                            connectFail();
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt theGatt, int status)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (theGatt != gatt)
                    {
                        return;
                    }
                    // A missing service, characteristic or descriptor gives null at that step and
                    // at each later one, and the null fails the connection below.
                    BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
                    serial = (service == null) ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
                    BluetoothGattDescriptor config = (serial == null) ? null : serial.getDescriptor(CLIENT_CONFIG);

                    // Enabling notifications locally only routes them to onCharacteristicChanged;
                    // the descriptor write that follows asks the dongle itself to send them.
                    if (config == null || !gatt.setCharacteristicNotification(serial, true))
                    {
                        connectFail();
                        return;
                    }
                    connectStatus("Connecting...");
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(config))
                    {
                        connectFail();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt theGatt, BluetoothGattDescriptor descriptor, final int status)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (theGatt != gatt)
                    {
                        return;
                    }
                    // This class writes only the notification descriptor, so a successful write
                    // means the connection is ready.
                    if (status != BluetoothGatt.GATT_SUCCESS)
                    {
                        connectFail();
                        return;
                    }
                    connected = true;
                    if (scanCallback != null && !userQuitScan)
                    {
                        scanCallback.connectSuccess();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt theGatt, BluetoothGattCharacteristic characteristic)
        {
            // Copied now because writeCommand calls setValue on this same characteristic object,
            // which could replace the bytes before the posted runnable reads them.
            final byte[] reply = characteristic.getValue().clone();

            handler.post(new Runnable()
            {
                public void run()
                {
                    handleReply(reply);
                }
            });
        }
    };

    //================================================================================
    // Command sequences
    //================================================================================

    /**
     * Makes the sequencer the current one and writes its first command. Each reply goes to it, and
     * when it ends the callback, if any, is told.
     */
    public void processSequence(ISequenceCallback callback, AbstractCommandSequencer cs)
    {
        // A sequence that is still current is replaced here without its callback being told.
        sequenceCallback = callback;
        currentSequence = cs;
        // When not connected, writeCommand sends nothing and no reply comes, so the sequence stays
        // current until it is replaced or terminated.
        writeCommand(cs.getNextCommand());
    }

    /**
     * Drops the current sequence without telling its callback.
     */
    public void terminateSequence()
    {
        // A reply already on its way afterwards finds no current sequence and is dropped in
        // handleReply.
        currentSequence = null;
        sequenceCallback = null;
    }

    private void writeCommand(int[] cmd)
    {
        if (!connected)
        {
            return;
        }
        byte[] bytes = new byte[cmd.length];
        for (int i = 0; i < cmd.length; i++)
        {
            // The cast keeps the low 8 bits: 0xB1 (177) becomes the byte -79, which goes out over
            // the air as 0xB1.
            bytes[i] = (byte) cmd[i];
        }
        serial.setValue(bytes);
        gatt.writeCharacteristic(serial);
    }

    private void handleReply(byte[] reply)
    {
        // Held in a local because the completion callback below may install another sequence.
        AbstractCommandSequencer cs = currentSequence;
        if (cs == null)
        {
            return;
        }

        int[] next = null;
        // Either do_done, or do_next from a sequencer that then returns null, ends the sequence.
        // For example, ConstantsCS reads five registers: processSequence writes the first read,
        // this path writes four more, and the fifth reply returns do_done.
        if (cs.processResponse(reply) == AbstractCommandSequencer.ProcessResult.do_next)
        {
            next = cs.getNextCommand();
        }

        if (next != null)
        {
            writeCommand(next);
        }
        else
        {
            // Cleared before the callback, which may start the next sequence.
            ISequenceCallback callback = sequenceCallback;
            currentSequence = null;
            sequenceCallback = null;
            if (callback != null)
            {
                callback.sequenceComplete(cs);
            }
        }
    }

    //================================================================================
    // Display values
    //================================================================================

    public String getDisplayValveVersion()
    {
        // valveVersion is in hundredths: 205 gives 2.05 and 1000 gives 10.00.
        return String.format("%d.%02d", valveVersion / 100, valveVersion % 100);
    }

    public String getDisplayModel()
    {
        return "" + modelIndex;
    }

    public String getDisplayProtocolVersion()
    {
        return "" + protocol;
    }

    public String getDisplayRatioFactor()
    {
        // ratioFactor counts eighths: 80 gives 10.000 and 100 gives 12.500.
        return String.format("%.03f", ratioFactor / 8.0);
    }

    public String getDisplayCPO()
    {
        return "" + cpo;
    }

    public String getDisplayNonCarb()
    {
        return "" + nco;
    }

    public String getDisplayOPP()
    {
        return "" + opp;
    }

    public String getDisplayDongleVersion()
    {
        return "" + dongleVersion;
    }

    public String getDisplayWaterCount()
    {
        return "" + waterCount;
    }

    public String getVolumeUnits()
    {
        return TheApp.theApp.useImperial ? "oz" : "mL";
    }
}
