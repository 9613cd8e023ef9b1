package com.calbetro.volumetric.valve;

import static org.robolectric.Shadows.shadowOf;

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

import com.calbetro.volumetric.btle.BlueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN, not the real device: a volumetric valve and its "VV" Bluetooth LE dongle, played on
 * Robolectric's Bluetooth shadows so that the app can run without hardware. In range, it advertises
 * to the phone's LE scans until a phone connects; on connectGatt it offers the serial service and
 * characteristic, allows notifications and answers each command frame (0xB1, key, length, data)
 * from its own state with a notification of the same form, posted on the main looper: a register
 * memory that writes change and reads return, its version bytes, dongle version and model, the
 * ratio factor and the table built from it, and timed water runs and pours.
 */
public class StandInValve
{
    public static final String NAME = "VV-StandIn";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Ounces of water a second through the valve. */
    private static final double FLOW = 1.5;
    private static final int DONGLE = 0x19, MODEL = 2, VERSION_MAJOR = 2, VERSION_MINOR = 5;

    public final int protocol;
    /**
     * Registers: non-carb at 0x03, CPO at 0x04 (low) and 0x05 (high), OPP at 0x06 (low) and 0x07
     * (high).
     */
    public final int[] memory = new int[256];
    /** Ratio factor in eighths; the ratio table follows from it. */
    public int factor = 80;
    /** The key of the pour or purge running, 0 when none runs. */
    public int running = 0;
    /** Keys of every command received, in order. */
    public final List<Integer> received = new ArrayList<>();
    /** Off, the dongle still links but the valve answers nothing. */
    public boolean answering = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt = null;
    private BluetoothGattCallback phone = null;
    private BluetoothGattCharacteristic serial = null;
    private Runnable timedRun = null;

    public StandInValve(int _protocol)
    {
        protocol = _protocol;
        memory[0x03] = 0x64;
        memory[0x04] = 358 & 0xFF;
        memory[0x05] = 358 >> 8;
        memory[0x06] = 0x2F;
    }

    public int cpo()
    {
        return memory[0x04] + memory[0x05] * 256;
    }

    public int opp()
    {
        return memory[0x06] + memory[0x07] * 256;
    }

    /** The count for ratio i + 2: factor * (i + 2) / 8, rounded to even from ratio 9 up. */
    public int ratioEntry(int i)
    {
        int v = factor * (i + 2);
        if (i >= 7)
        {
            return ((v >> 3) & ~1) + ((v & 8) > 0 ? 2 : 0);
        }
        return (v >> 3) + ((v & 4) > 0 ? 1 : 0);
    }

    public List<Integer> ratioTable()
    {
        List<Integer> table = new ArrayList<>();
        for (int i = 0; i < 11; i++)
        {
            table.add(ratioEntry(i));
        }
        return table;
    }

    /** Brings the valve in range of the phone. */
    public BluetoothDevice putInRange()
    {
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::linkTo);
        advertise();
        return device;
    }

    /** Every 100 ms while no phone is linked, each LE scan running on the phone sees the valve. */
    private void advertise()
    {
        if (gatt == null)
        {
            for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            {
                // Every sighting reports a fixed RSSI of -60 and an empty scan record, whereas a
                // real LE scan reports the measured signal and the advertised bytes.
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
        handler.postDelayed(this::advertise, 100);
    }

    private void linkTo(BluetoothGatt theGatt)
    {
        ShadowBluetoothGatt shadowGatt = shadowOf(theGatt);
        gatt = theGatt;
        phone = shadowGatt.getGattCallback();

        serial = new BluetoothGattCharacteristic(BlueManager.SERIAL_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(BlueManager.SERIAL_SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(serial);

        // The phone's callback still hears everything; the valve also reads each write.
        shadowGatt.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
            {
                if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    gatt = null;
                }
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status)
            {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
            {
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
            {
                phone.onCharacteristicWrite(g, c, status);
                receive(c.getValue());
            }
        });
        handler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private void receive(byte[] cmd)
    {
        int key = cmd[1] & 0xFF;
        int d1 = cmd.length > 3 ? cmd[3] & 0xFF : 0;
        int d2 = cmd.length > 4 ? cmd[4] & 0xFF : 0;
        received.add(key);
        if (!answering)
        {
            return;
        }

        switch (key)
        {
            case 0x17: // version: bit 7 clear for carbonated, hundreds of the protocol in the low nibble
                answer(0, key, protocol / 100);
                break;
            case 0x18: // dongle version, major and minor nibbles
                answer(0, key, DONGLE);
                break;
            case 0x19: // valve minor: the protocol's low digits
                answer(0, key, protocol % 100);
                break;
            case 0x23:
                answer(0, key, VERSION_MINOR, VERSION_MAJOR);
                break;
            case 0x22:
                answer(0, key, MODEL);
                break;
            case 0x20: // ratio table entry d1
                int entry = ratioEntry(d1);
                answer(0, key, entry & 0xFF, entry >> 8);
                break;
            case 0x10: // register reads, old and new
            case 0x1C:
                answer(0, key, memory[d1]);
                break;
            case 0x11: // register writes, old and new
            case 0x1D:
                memory[d1] = d2;
                answer(0, key);
                break;
            case 0x30: // ratio factor, taken only once 0x24 is written to register 0x3C
                if (memory[0x3C] == 0x24)
                {
                    factor = d1;
                }
                answer(0, key);
                break;
            case 0x12: // five seconds of water, counted at the valve's CPO
                int counts = (int) (cpo() * FLOW * 5);
                answer(5000, key, counts & 0xFF, counts >> 8);
                break;
            case 0x13: // five second pour
                answer(5000, key);
                break;
            case 0x14: // pour and purge run until stopped
            case 0x15:
                running = key;
                answer(0, key);
                break;
            case 0x16:
                running = 0;
                handler.removeCallbacks(timedRun);
                answer(0, key);
                break;
        }
    }

    private void answer(long delay, int key, int... data)
    {
        byte[] reply = new byte[3 + data.length];
        reply[0] = (byte) 0xB1;
        reply[1] = (byte) key;
        reply[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
        {
            reply[3 + i] = (byte) data[i];
        }

        Runnable notify = () -> {
            if (gatt != null)
            {
                serial.setValue(reply);
                phone.onCharacteristicChanged(gatt, serial, reply);
            }
        };
        if (delay > 0)
        {
            timedRun = notify;
        }
        handler.postDelayed(notify, delay);
    }
}
