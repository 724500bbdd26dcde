/*
 * Declares callbacks for logging, storing a characteristic, connection state, GATT disconnect,
 * restarting scans and passing a read value as text.
 */
package com.zalvatra.dbox;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattClientActionListener {

    void log (String msg);

    void logError (String msg);

    void setCharacteristic(BluetoothGattCharacteristic characteristic);

    void setConnected(boolean connected);

    void disconnectGattServer();
    void restartScanning();
    void readCharacteristic(String value);
}
