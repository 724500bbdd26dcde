/*
 * Drives the Bluetooth device popup. It is built directly on an inflated view, not launched, and
 * it keeps its widgets in step with MainActivity's scanning and connection state. The constructor
 * binds the popup's views, installs touch handlers, builds the device table from the main
 * activity's devices list and sets the starting button states. Scanning, connecting and
 * disconnecting are delegated to MainActivity. This class tracks the chosen table row and device
 * and enables or disables the start, stop, connect and disconnect buttons to match.
 */
package com.zalvatra.dbox;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BluetoothActivity extends AppCompatActivity {
    /**
     * Index into rows of the highlighted row, or -1 for none; cleared together with selectedDevice
     * in clearSelectedRow.
     */
    private int selectedRow = -1;
    /**
     * Parallel to the children of tblDevices and to the order of _mainActivity.devices at the last
     * ReloadData.
     */
    private List<TableRow> rows = new ArrayList<>();
    MainActivity _mainActivity;
    PopupWindow _window;
    View _popupView;
    ImageView imgBluetooth;
    Button btnBack;
    Button btnStartScanning;
    Button btnReStartScanning;
    Button btnStopScanning;
    Button btnDisconnectSelected;
    Button btnConnectSelected;
    Button btnDisconnectCurrent;
    ProgressBar pbSpinner;
    TableLayout tblDevices;

    /**
     * Survives ReloadData, which uses its name to highlight the same device again after the list
     * is rebuilt.
     */
    private BluetoothDevice selectedDevice = null;

    @SuppressLint("ClickableViewAccessibility")
    public BluetoothActivity(MainActivity activity, final PopupWindow popupWindow, View popupView) {
        _mainActivity = activity;
        _window = popupWindow;
        _popupView = popupView;
        // Lets the main activity reach this popup; the back button, close() and the popup's
        // dismiss listener each set it back to null.
        _mainActivity.bluetoothActivity = this;

        imgBluetooth = _popupView.findViewById(R.id.Bluetooth5);
        btnBack = _popupView.findViewById(R.id.btnBack);
        btnStartScanning = _popupView.findViewById(R.id.btnStartScanning);
        btnReStartScanning = _popupView.findViewById(R.id.btnReStartScanning);
        btnStopScanning = _popupView.findViewById(R.id.btnStopScanning);
        btnDisconnectSelected = _popupView.findViewById(R.id.btnDisconnectSelected);
        btnConnectSelected = _popupView.findViewById(R.id.btnConnectSelected);
        btnDisconnectCurrent = _popupView.findViewById(R.id.btnDisconnectCurrent);
        pbSpinner = _popupView.findViewById(R.id.pbSpinner);
        tblDevices = _popupView.findViewById(R.id.tblDevices);

        // Each handler acts on ACTION_UP but returns true for every event, since consuming
        // ACTION_DOWN is what makes the view deliver the later ACTION_UP.
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    _mainActivity.bluetoothActivity = null;
                    _window.dismiss();
                }
                return true;
            }
        });
        btnStartScanning.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    startScanning();
                }
                return true;
            }
        });
        // Restart does the same as start, because startScanning stops any running scan before
        // beginning a new one.
        btnReStartScanning.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    startScanning();
                }
                return true;
            }
        });
        btnStopScanning.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    StopScanningForDevice();
                }
                return true;
            }
        });
        btnDisconnectSelected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    disconnect();
                }
                return true;
            }
        });
        btnConnectSelected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    // Does nothing until a row has chosen a device. Any existing GATT connection
                    // is closed before connecting to the chosen one, and then Disconnect becomes
                    // the active choice.
                    if (selectedDevice != null) {
                        if (_mainActivity.device != null) {
                            _mainActivity.disconnectGattServer();
                        }
                        _mainActivity.connectDevice(selectedDevice);
                        StyleButtonDisabled(btnConnectSelected);
                        StyleButtonEnabled(btnDisconnectSelected);
                    }
                }
                return true;
            }
        });
        btnDisconnectCurrent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    // disconnect() returns at once when no device is connected, so this also does
                    // nothing in that case.
                    disconnect();
                    if (_mainActivity.device != null) {
                        _mainActivity.disconnectGattServer();
                    }
                }
                return true;
            }
        });

        // At first no device is chosen, so only Start is enabled; Connect and Disconnect wait for
        // a row to be selected.
        ReloadData();
        SetBluetoothImage();
        StyleButtonEnabled(btnStartScanning);
        StyleButtonDisabled(btnStopScanning);
        StyleButtonDisabled(btnConnectSelected);
        StyleButtonDisabled(btnDisconnectSelected);

        // Matches a scan that is already running in the main activity: it shows Restart, enables
        // Stop and shows the spinner.
        if (_mainActivity.mScanning) {
            ShowRestartScanning();
            StyleButtonEnabled(btnStopScanning);
            pbSpinner.setVisibility(View.VISIBLE);
            pbSpinner.invalidate();
        } else {
            pbSpinner.setVisibility(View.INVISIBLE);
            pbSpinner.invalidate();
        }
    }

    /**
     * Does nothing without a connected device. Otherwise it disconnects, starts a new scan, and
     * greys out both Connect and Disconnect until a row is selected again.
     */
    private void disconnect() {
        if (_mainActivity.device == null) {
            return;
        }
        _mainActivity.disconnectGattServer();
        startScanning();
        StyleButtonDisabled(btnConnectSelected);
        StyleButtonDisabled(btnDisconnectSelected);
    }
    public void ShowRestartScanning() {
        // Posted to the UI thread so callers on other threads can use it; only one of the Start
        // and Restart buttons is visible at a time.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                btnStartScanning.setVisibility(View.GONE);
                btnReStartScanning.setVisibility(View.VISIBLE);
            }
        });
    }
    public void ShowStartScanning() {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                btnStartScanning.setVisibility(View.VISIBLE);
                btnReStartScanning.setVisibility(View.GONE);
            }
        });
    }
    /**
     * A disabled button is greyed to half opacity as well as made unclickable.
     */
    private void StyleButtonDisabled(Button b) {
        b.setEnabled(false);
        b.setAlpha(0.5f);
        b.invalidate();
    }
    private void StyleButtonEnabled(Button b) {
        b.setEnabled(true);
        b.setAlpha(1f);
        b.invalidate();
    }

    /**
     * Does the same as the back button, for callers outside this popup.
     */
    public void close() {
        _mainActivity.Haptics();
        _mainActivity.bluetoothActivity = null;
        _window.dismiss();
    }
    /**
     * The popup path through the constructor does not go through onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
    /**
     * Stopping first resets the spinner and buttons and the main activity's scan, so a restart
     * begins a fresh scan with the spinner shown and Stop enabled.
     */
    public void startScanning() {
        ShowRestartScanning();
        StopScanningForDevice();
        StartScanningForDevice();
    }
    /**
     * Puts the previously highlighted row back to dark grey; it does nothing when no row is
     * selected.
     */
    public void clearSelectedRow() {
        if (selectedRow >= 0) {
            TableRow rowSelected = rows.get(selectedRow);
            rowSelected.setBackgroundColor(Color.DKGRAY);
            rowSelected.invalidate();
            selectedRow = -1;
            selectedDevice = null;
        }
    }
    /**
     * Highlights the row and takes the first device in devices whose name equals the row's text.
     * With no connection, Connect is enabled. If the chosen name matches the connected device,
     * Disconnect is enabled instead, so tapping the connected device's row lets the user
     * disconnect it. A user tap (isReScanning false) also stops a running scan, which is detected
     * through Stop being enabled.
     */
    public void selectRow(int item, boolean isReScanning) {
        clearSelectedRow();

        selectedRow = item;
        TableRow rowSelected = rows.get(selectedRow);
        rowSelected.setBackgroundColor(Color.GRAY);
        rowSelected.invalidate();
        TextView nameTextView = rowSelected.findViewById(R.id.device_name);
        String name = nameTextView.getText().toString();
        for (int i = 0; i < _mainActivity.devices.size(); i++) {
            BluetoothDevice device = _mainActivity.devices.get(i);
            if (device.getName().equals(name)) {
                selectedDevice = device;
                break;
            }
        }
        if (_mainActivity.device == null) {
            StyleButtonEnabled(btnConnectSelected);
            StyleButtonDisabled(btnDisconnectSelected);
        } else if (selectedDevice.getName().equals(_mainActivity.device.getName())) {
            StyleButtonDisabled(btnConnectSelected);
            StyleButtonEnabled(btnDisconnectSelected);
        } else {
            StyleButtonEnabled(btnConnectSelected);
            StyleButtonDisabled(btnDisconnectSelected);
        }

        if (!isReScanning) {
            // stop scanning, but only if currently scanning
            if (btnStopScanning.isEnabled()) {
                StopScanningForDevice();
            }
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    public void ReloadData() {
        int rowToSelect = -1;

        selectedRow = -1;

        tblDevices.removeAllViews();
        rows.clear();

        for (int i = 0; i < _mainActivity.devices.size(); i++) {
            BluetoothDevice device = _mainActivity.devices.get(i);

            TableRow rowEntry = (TableRow) LayoutInflater.from(_mainActivity).inflate(R.layout.device_row, null);

            TextView nameTextView = rowEntry.findViewById(R.id.device_name);
            nameTextView.setText(device.getName());

            if (selectedDevice != null && device.getName().equals(selectedDevice.getName())) {
                rowToSelect = i;
            }

            // Final copy of the loop index so each row's listener selects its own row.
            final int rowIndex = i;
            rowEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        _mainActivity.Haptics();
                        selectRow(rowIndex, false);
                    }
                    return true;
                }
            });
            tblDevices.addView(rowEntry);
            rows.add(rowEntry);
        }

        if (rowToSelect >= 0) {
            selectRow(rowToSelect, true);
        }
    }

    public void SetBluetoothImage() {
        Statics.SetBluetoothImage(_mainActivity.bluetoothConnected, _mainActivity, imgBluetooth);
    }
    /**
     * Updates the spinner and buttons first, then asks the main activity to scan.
     */
    private void StartScanningForDevice() {
        // show spinner
        pbSpinner.setVisibility(View.VISIBLE);
        pbSpinner.invalidate();

        StyleButtonEnabled(btnStopScanning);
        ShowRestartScanning();

        _mainActivity.startScanning();
    }
    /**
     * Hides the spinner and resets the buttons, then asks the main activity to stop scanning.
     */
    private void StopScanningForDevice() {
        // hide spinner
        pbSpinner.setVisibility(View.INVISIBLE);
        pbSpinner.invalidate();

        StyleButtonDisabled(btnStopScanning);
        ShowStartScanning();

        _mainActivity.stopScanning();
    }
}
