package com.zalvatra.dbox;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The volume screen: the knob and its LED ring, the device name, the ref level indicator and the
 * Dim and Talkback buttons.
 */
public class VolumeActivity extends ActivityEx {
    public RotaryKnob knob;
    private ImageView imgLedRing;
    private ImageView imgRefLevel;
    private TextView txtDeviceName;
    private Button btnDim;
    private Button btnTalkback;

    @Override
    public void Initialize(MainActivity activityIn) {
        // Store a reference to the main activity
        activity = activityIn;

        // Map all views
        knob = activity.findViewById(R.id.knob);
        imgLedRing = activity.findViewById(R.id.imgLedRing);
        imgRefLevel = activity.findViewById(R.id.imgRefLevel);
        txtDeviceName = activity.findViewById(R.id.txtDeviceName);
        btnDim = activity.findViewById(R.id.Dim);
        btnTalkback = activity.findViewById(R.id.Talkback);

        // Add buttons to array
        buttons = new Button[] { btnDim, btnTalkback };

        // The knob reads the dim state from the main activity on every touch
        knob.mainActivity = activity;
        knob.setKnobListener(new RotaryKnob.RotaryKnobListener() {
            @Override
            public void onKnobChanged(float arg) {
                // The knob gives 0 to 1 and the device takes whole steps. For example, 0.6 of a
                // maxVolume of 41 is 24.6, which sends vol,25.
                activity.currentVolume = Math.round(arg * activity.maxVolume);
                activity.sendMessage("vol," + activity.currentVolume);
                // The ring follows the knob position, not the rounded volume sent.
                SetLedRing(arg);
            }
        });

        // These show the state the main activity already holds when the screen is built.
        SetDeviceName();
        SetDimButtonState();
    }

    /**
     * Shows a volume reported by the device without sending it back. Posted to the UI thread,
     * since GATT callbacks call this.
     */
    public void UpdateVolumeState(final float perc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without notifying, so a volume that came from the device is not sent back to it.
                knob.setValueWithoutNotify(perc);
                SetLedRing(perc);
            }
        });
    }

    /**
     * One ring image for each of the 32 steps.
     */
    private void SetLedRing(float perc) {
        // 0.5 gives round(15.5) = 16. The clamp keeps the index in 0 to 31 even for values outside
        // 0 to 1.
        int step = Math.max(0, Math.min(31, Math.round(perc * 31)));
        imgLedRing.setImageResource(activity.ledRingImages[step]);
    }

    public void SetDeviceName() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.bluetoothConnected) {
                    txtDeviceName.setText(R.string.not_connected);
                } else if (activity.firmwareVersion > 0) {
                    txtDeviceName.setText(activity.deviceName + " v" + activity.firmwareVersion);
                } else {
                    txtDeviceName.setText(activity.deviceName);
                }
            }
        });
    }

    /**
     * The indicator only shows in ref level mode, lit while the device is at the ref level.
     */
    public void SetRefLevelImage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the indicator's space in the layout, so the views around it do
                // not move.
                imgRefLevel.setVisibility(activity.refLevelMode ? View.VISIBLE : View.INVISIBLE);
                imgRefLevel.setImageResource(activity.atRefLevel ? R.drawable.led_on : R.drawable.led_off);
            }
        });
    }

    public void SetDimButtonState() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isDimOn) {
                    // A lit Dim uses the on image of the SMLD button model.
                    btnDim.setBackgroundResource(activity.buttonData.getButtonByName("SMLD").OnImage);
                } else {
                    btnDim.setBackgroundResource(R.drawable.button_off);
                }
            }
        });
    }
}
