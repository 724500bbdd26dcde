/*
 * Turns Android GATT client events into calls on a GattClientActionListener, which does all
 * logging and holds the connection and characteristic state. A successful connection starts
 * service discovery. Discovery looks for one fixed layout: exactly three services, with exactly
 * two characteristics in the third, and it takes that service's first characteristic. For that
 * characteristic it enables notifications, writes configuration descriptors and writes the
 * characteristic, then hands it to the listener and marks the link connected. Values that arrive
 * by read or by notification are decoded to text and forwarded, and connection and write failures
 * end in disconnectGattServer.
 */
package com.zalvatra.dbox;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

/**
 * GattClientCallback
 * <p>
 * This callback handles events from the device related to the GATT profile.
 * Most of the logic just involves calling back to the listener
 * and logging the events.
 */
public class GattClientCallback extends BluetoothGattCallback {
    /**
     * The only state. The constructor sets it once and every callback dereferences it, so a null
     * listener fails on the first event.
     */
    private GattClientActionListener mClientActionListener;

    public GattClientCallback(GattClientActionListener listener) {
        mClientActionListener = listener;
    }

    /**
     * Status is checked before newState, so a failed status disconnects whatever state it reports.
     * GATT_FAILURE also clears the listener's characteristic; any other non-success status
     * disconnects without clearing it.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        mClientActionListener.log("onConnectionStateChange newState: " + newState);
        if (status == BluetoothGatt.GATT_FAILURE) {
            mClientActionListener.setCharacteristic(null);
            mClientActionListener.logError("Connection Gatt failure status " + status);
            mClientActionListener.disconnectGattServer();
            return;
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // handle anything not SUCCESS as failure
            mClientActionListener.logError("Connection not GATT sucess status " + status);
            mClientActionListener.disconnectGattServer();
            return;
        }
        // Only the connected and disconnected states act; intermediate states such as connecting
        // are just logged. A drop restarts scanning before it disconnects.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mClientActionListener.log("Connected to device " + gatt.getDevice().getAddress());
            // Discovery is asynchronous; its result arrives in onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mClientActionListener.log("Disconnected from device");
            mClientActionListener.restartScanning();
            mClientActionListener.disconnectGattServer();
        }
    }

    /**
     * A failed discovery is only logged, and the connection stays open with no characteristic set.
     * A device with a different layout is skipped without a message, for example one with four
     * services or with one characteristic in the third service, so setConnected(true) is never
     * called for it.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mClientActionListener.log("Device service discovery unsuccessful, status " + status);
            return;
        }

        List<BluetoothGattService> serviceList = gatt.getServices();
        if (serviceList.size() == 3) {
            BluetoothGattService service = serviceList.get(2);
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            if (characteristicList.size() == 2) {
                BluetoothGattCharacteristic characteristic = characteristicList.get(0);
                enableCharacteristicNotification(gatt, characteristic);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.writeCharacteristic(characteristic);
                // The listener gets the characteristic and the connected flag as soon as the
                // requests are issued, before onDescriptorWrite or onCharacteristicWrite reports
                // how they went.
                mClientActionListener.setCharacteristic(characteristic);
                mClientActionListener.setConnected(true);
            }
        }
    }

    /**
     * A failed write disconnects, while failed reads and failed descriptor operations below only
     * log.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mClientActionListener.log("Characteristic written successfully");
        } else {
            mClientActionListener.logError("Characteristic write unsuccessful, status: " + status);
            mClientActionListener.disconnectGattServer();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        // The value is taken from the characteristic object the stack passes in, decoded by
        // readCharacteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mClientActionListener.log("Characteristic read successfully");
            readCharacteristic(characteristic);
        } else {
            mClientActionListener.logError("Characteristic read unsuccessful, status: " + status);
        }
    }

    /**
     * Notification path: no status is given, so every change is decoded and forwarded.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        mClientActionListener.log("Characteristic changed, " + characteristic.getUuid().toString());
        readCharacteristic(characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        // A failed descriptor write is only logged and is not retried.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mClientActionListener.log("Descriptor written successfully: " + descriptor.getUuid().toString());
            // And lets try and read it, now that the write is no longer pending
            gatt.readDescriptor(descriptor);
        } else {
            mClientActionListener.logError("Descriptor write unsuccessful: " + descriptor.getUuid().toString());
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor,
                                 int status) {
        // Only a successful read has a value. It is the descriptor's configuration, not a message
        // from the device, so it is only logged, decoded with the platform default charset.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String readString = new String(descriptor.getValue());
            mClientActionListener.log("Descriptor read successfully: " + readString);
        } else {
            mClientActionListener.logError("Descriptor read unsuccessful: " + descriptor.getUuid().toString());
        }
    }


    /*
     * Enable notification of changes on the given characteristic
     */
    private void enableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This only enables local delivery to onCharacteristicChanged; the device learns of it
        // through the descriptor writes that follow. A false result is logged, but the descriptor
        // writes still go ahead.
        boolean characteristicWriteSuccess = gatt.setCharacteristicNotification(characteristic, true);
        if (characteristicWriteSuccess) {
            mClientActionListener.log("Characteristic notification set successfully for " + characteristic.getUuid().toString());
        } else {
            mClientActionListener.logError("Characteristic notification set failure for " + characteristic.getUuid().toString());
        }
        // Android runs one GATT request at a time, so the descriptor write goes first; a
        // characteristic write still pending would have it refused.
        enableCharacteristicConfigurationDescriptor(gatt, characteristic);
        gatt.writeCharacteristic(characteristic);
    }

    /*
    Writes the enable value to each descriptor of the characteristic; onDescriptorWrite reads it
    back
     */
    private void enableCharacteristicConfigurationDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
        // Every descriptor of the characteristic is written, not only a client configuration one.
        // With no descriptors nothing is written and onDescriptorWrite never runs.
        for (BluetoothGattDescriptor descriptor : descriptorList) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // True only means the request was queued; the outcome arrives later in
            // onDescriptorWrite.
            boolean descriptorWriteInitiated = gatt.writeDescriptor(descriptor);
            if (descriptorWriteInitiated) {
                mClientActionListener.log("Characteristic Configuration Descriptor write initiated: " + descriptor.getUuid().toString());
            } else {
                mClientActionListener.logError("Characteristic Configuration Descriptor write failed to initiate: " + descriptor.getUuid().toString());
            }
        }
    }

    /**
     * Shared by the read and change callbacks. It logs the raw bytes in hex, decodes them with
     * StringUtils.stringFromBytes and forwards the text to the listener method of the same name.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] msg = characteristic.getValue();
        mClientActionListener.log("Read: " + StringUtils.byteArrayInHexFormat(msg));
        String receivedMessage = StringUtils.stringFromBytes(msg);
        // A null result means decoding failed; the error is logged and nothing reaches the
        // listener.
        if (receivedMessage == null) {
            mClientActionListener.logError("Unable to convert bytes to string");
            return;
        }
        mClientActionListener.log("Received message: " + receivedMessage);
        mClientActionListener.readCharacteristic(receivedMessage);
    }
}
