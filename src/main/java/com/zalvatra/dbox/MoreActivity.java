/*
 * Drives the More screen of the main activity. Initialize looks up its views, shows the version,
 * sets the line-out LEDs and the connection-dependent buttons, and attaches a touch listener to
 * each action button. The listeners send text commands through activity.sendMessage, open the
 * system Bluetooth settings, a music app or a mail chooser, confirm some commands in dialogs, or
 * open a settings popup run by SettingsActivity. All state is read from MainActivity fields such
 * as bluetoothConnected, btAudioConnected, lineOutControlRoom and refLevelMode. SetLineOut,
 * SetLinks and ClearLineOut post their work to the UI thread, so other code can call them from any
 * thread to refresh the screen, but only after Initialize has filled the view fields.
 */
package com.zalvatra.dbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MoreActivity extends ActivityEx {

    private Button btnDisableBluetooth;
    private Button btnEnterSetupMode;
    private Button btnSetDimAmount;
    public Button btnSetRefLevel;
    private Button btnScanSelect;
    private Button btnDeviceSettings;
    private Button btnDeviceMusic;
    private Button btnBootBTAudio;
    private Button btnLineOut;
    private Button btnMono2;
    private Button btnSettings;
    private Button btnEmailSupport;
    private ImageView imgLEDControlRoom;
    private ImageView imgLEDPhones;
    private TextView txtVersionNumber;

    /**
     * activity is assigned first because every later step reads it, including the listeners
     * created here. Only the line-out and mono buttons go into buttons; the other buttons get
     * their own listeners below.
     */
    public void Initialize(MainActivity activityIn)
    {
        // Store a reference to the main activity
        activity = activityIn;

        // Map all buttons
        btnDisableBluetooth = activity.findViewById(R.id.btnDisableBluetooth);
        btnEnterSetupMode = activity.findViewById(R.id.btnEnterSetupMode);
        btnSetDimAmount = activity.findViewById(R.id.btnSetDimAmount);
        btnSetRefLevel = activity.findViewById(R.id.btnSetRefLevel);
        btnScanSelect = activity.findViewById(R.id.btnScanSelect);
        btnDeviceSettings = activity.findViewById(R.id.btnDeviceSettings);
        btnDeviceMusic = activity.findViewById(R.id.btnDeviceMusic);
        btnBootBTAudio = activity.findViewById(R.id.btnBootBTAudio);
        btnLineOut = activity.findViewById(R.id.LineOut);
        btnMono2 = activity.findViewById(R.id.Mono2);
        btnSettings = activity.findViewById(R.id.btnSettings);
        btnEmailSupport = activity.findViewById(R.id.btnEmailSupport);
        imgLEDControlRoom = activity.findViewById(R.id.LEDControlRoom);
        imgLEDPhones = activity.findViewById(R.id.LEDPhones);
        txtVersionNumber = activity.findViewById(R.id.txtVersionNumber);

        // Add buttons to array
        buttons = new Button[] { btnLineOut, btnMono2 };

        // Initialize Version Number
        txtVersionNumber.setText("v" + activity.versionNumber);

        // Line LEDs
        if(activity.isMocking)
        {
            // In mocking mode the LEDs show the phones output whatever the connection state.
            SetLineOut(false);
        }
        else
        {
            // When connected, the LEDs follow the last known line-out setting. When not connected,
            // both are turned off, which is the only case that lights neither.
            if(activity.bluetoothConnected)
            {
                SetLineOut(activity.lineOutControlRoom);
            }
            else
            {
                ClearLineOut();
            }
        }

        // Connection-dependent buttons
        SetLinks();

        // Each listener below acts only on ACTION_UP, so a tap fires once. Each returns false, so
        // the button's own touch handling, such as its pressed state, still runs.
        View.OnTouchListener EnterSetupModeListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    activity.sendMessage("set,1");
                    // The setup command is sent straight away with haptic feedback, with no
                    // confirmation dialog, unlike the disable and boot commands below.
                    activity.Haptics();
                }
                return false;
            }
        };
        btnEnterSetupMode.setOnTouchListener(EnterSetupModeListener);

        View.OnTouchListener SetDimAmountListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The dim and ref-level listeners send their command and then switch to the
                    // volume screen by simulating a click on the main activity's volume button.
                    activity.sendMessage("set,dim");

                    // Switch to the volume screen
                    activity.btnVolume.performClick();
                }
                return false;
            }
        };
        btnSetDimAmount.setOnTouchListener(SetDimAmountListener);

        View.OnTouchListener SetRefLevelListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    activity.sendMessage("set,ref");

                    // Switch to the volume screen
                    activity.btnVolume.performClick();
                }
                return false;
            }
        };
        // Enabled reflects refLevelMode only at Initialize time; SetLinks later changes this
        // button's visibility but never its enabled state.
        btnSetRefLevel.setOnTouchListener(SetRefLevelListener);

        // Disable if not in ref level mode
        btnSetRefLevel.setEnabled(activity.refLevelMode);

        View.OnTouchListener ScanSelectListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    OpenBluetooth();
                }
                return false;
            }
        };
        btnScanSelect.setOnTouchListener(ScanSelectListener);

        View.OnTouchListener DeviceSettingsListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Open the Android device Bluetooth settings screen
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    activity.startActivity(settingsIntent);
                }
                return false;
            }
        };
        btnDeviceSettings.setOnTouchListener(DeviceSettingsListener);

        View.OnTouchListener DeviceMusicListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Open the Android device music player app
                    Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                            Intent.CATEGORY_APP_MUSIC);
                    // makeMainSelectorActivity targets the main entry of whichever app handles the
                    // music category, so the system picks that app or asks the user to choose one.
                    activity.startActivity(intent);
                }
                return false;
            }
        };
        btnDeviceMusic.setOnTouchListener(DeviceMusicListener);

        View.OnTouchListener DisableBluetoothListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The dialog uses the content area's context and cannot be cancelled by back
                    // or by an outside tap, so only Yes or Cancel closes it. The command is sent
                    // only on Yes; Cancel's empty handler just lets the dialog dismiss.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity.contentArea.getContext());
                    builder.setTitle("Disable Bluetooth");
                    builder.setMessage("Remote control will be lost if you disable.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.sendMessage("dbu,SBTE");
                            activity.Haptics();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return false;
            }
        };
        btnDisableBluetooth.setOnTouchListener(DisableBluetoothListener);

        // Same confirmation pattern as disabling Bluetooth, with its own message and command.
        // SetLinks keeps this button enabled only while Bluetooth audio is connected.
        View.OnTouchListener BootBTAudioListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity.contentArea.getContext());
                    builder.setTitle("Boot BT Audio?");
                    builder.setMessage("The currently connected device will no longer stream audio.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.sendMessage("rst,4");
                            activity.Haptics();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return false;
            }
        };
        btnBootBTAudio.setOnTouchListener(BootBTAudioListener);

        View.OnTouchListener settingsListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {

                    // Open popup window
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    // Inflated with no parent, so the root view gets no layout parameters from a
                    // container; WRAP_CONTENT in both directions then sizes the popup to its
                    // content.
                    View popupView = layoutInflater.inflate(R.layout.content_settings, null);
                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    boolean focusable = true;
                    // focusable lets the popup take input focus. The SettingsActivity created
                    // after it is given the popup and its view and is not stored here.
                    final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
                    popupWindow.showAtLocation(activity.mainView, Gravity.CENTER, 0, 0);

                    // Create new SettingsActivity to control the popup window
                    new SettingsActivity(activity, popupWindow, popupView);
                }
                return false;
            }
        };

        // Builds a mailto URI with the subject, an empty body and the recipient as a to parameter,
        // then lets the user pick a mail app through a chooser.
        View.OnTouchListener emailSupportListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    String to = "support@company.example";
                    String subject = "D-BOX+ Support Request";
                    String message = "";

                    Intent Email = new Intent(Intent.ACTION_VIEW);
                    // Subject and body are URI encoded, so the spaces and plus sign in the subject
                    // reach the mail app as written.
                    Email.setData(Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message) + "&to=" + to));
                    activity.startActivity(Intent.createChooser(Email, "Send mail..."));
                }
                return false;
            }
        };
        btnEmailSupport.setOnTouchListener(emailSupportListener);

        // The settings listener is attached last. The order of these registrations does not
        // matter, because each one targets a different button.
        btnSettings.setOnTouchListener(settingsListener);
    }

    /**
     * Exactly one LED is lit: true lights the control room LED and darkens the phones LED, and
     * false does the reverse. runOnUiThread runs the swap at once on the UI thread and queues it
     * otherwise, so callers on other threads can use this method.
     */
    public void SetLineOut(final boolean controlRoomSelected)
    {
        if(controlRoomSelected)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgLEDControlRoom.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_on, null));
                    imgLEDPhones.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_off, null));
                }
            });
        }
        else
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgLEDControlRoom.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_off, null));
                    imgLEDPhones.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_on, null));
                }
            });
        }
    }

    /**
     * The flags are read when the runnable runs, not when it is posted, so several quick calls all
     * show the latest state. Connection-dependent buttons are enabled or disabled and drawn at
     * half alpha when off, while the ref-level button is hidden instead of dimmed.
     */
    public void SetLinks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Boot BT Audio
                btnBootBTAudio.setEnabled(activity.btAudioConnected);
                if (activity.btAudioConnected) {
                    btnBootBTAudio.setAlpha(1.0f);
                } else {
                    btnBootBTAudio.setAlpha(0.5f);
                }

                //Disable Bluetooth
                btnDisableBluetooth.setEnabled(activity.bluetoothConnected);
                if (activity.bluetoothConnected) {
                    btnDisableBluetooth.setAlpha(1.0f);
                } else {
                    btnDisableBluetooth.setAlpha(0.5f);
                }

                //Enter Setup Mode
                btnEnterSetupMode.setEnabled(activity.bluetoothConnected);
                if (activity.bluetoothConnected) {
                    btnEnterSetupMode.setAlpha(1.0f);
                } else {
                    btnEnterSetupMode.setAlpha(0.5f);
                }

                //Set Dim Amount
                btnSetDimAmount.setEnabled(activity.bluetoothConnected);
                if (activity.bluetoothConnected) {
                    btnSetDimAmount.setAlpha(1.0f);
                } else {
                    btnSetDimAmount.setAlpha(0.5f);
                }

                //Set Ref Level - only shown when connected and in ref level mode
                if (activity.bluetoothConnected) {
                    if(activity.refLevelMode) {
                        btnSetRefLevel.setVisibility(View.VISIBLE);
                    } else {
                        btnSetRefLevel.setVisibility(View.GONE);
                    }
                } else {
                    btnSetRefLevel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Turns both LEDs off. It only changes the images; activity.lineOutControlRoom is not touched.
     */
    public void ClearLineOut()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgLEDControlRoom.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_off, null));
                imgLEDPhones.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.led_off, null));
            }
        });
    }
}
