/*
 * Controller for the control-room screen. Initialize looks up its nine buttons and the pad image
 * on the main activity's current view and fills the inherited buttons array. The base class then
 * uses that array for listeners, state updates and releasing held buttons.
 */
package com.zalvatra.dbox;

import android.support.v4.content.res.ResourcesCompat;
import android.widget.Button;
import android.widget.ImageView;

public class ControlRoomActivity extends ActivityEx {
    private Button btnSpeaker1;
    private Button btnSpeaker2;
    private Button btnSpeaker3;
    private Button btnMono;
    private Button btnAnalog1;
    private Button btnSum1;
    private Button btnBTAudio1;
    private Button btnUSB1;
    private Button btnAES1;

    private ImageView padImage;

    @Override
    public void Initialize(MainActivity activity) {
        this.activity = activity;

        //** Find buttons
        btnSpeaker1 = this.activity.findViewById(R.id.Speaker1);
        btnSpeaker2 = this.activity.findViewById(R.id.Speaker2);
        btnSpeaker3 = this.activity.findViewById(R.id.Speaker3);
        btnMono = this.activity.findViewById(R.id.Mono);
        btnAnalog1 = this.activity.findViewById(R.id.Analog1);
        btnSum1 = this.activity.findViewById(R.id.Sum1);
        btnBTAudio1 = this.activity.findViewById(R.id.BTAudio1);
        btnUSB1 = this.activity.findViewById(R.id.USB1);
        btnAES1 = this.activity.findViewById(R.id.AES1);

        padImage = this.activity.findViewById(R.id.padImage);
        buttons = new Button[] {
                btnSpeaker1, btnSpeaker2, btnSpeaker3, btnMono, btnAnalog1, btnSum1, btnBTAudio1, btnUSB1, btnAES1
        };
    }
    /**
     * Shows the green pad drawable when activity.isPad is true and the orange one otherwise; it
     * needs Initialize to have found padImage first.
     */
    public void SetPadImage() {
        if (activity.isPad) {
            padImage.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.pad_green, null));
        } else {
            padImage.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.pad_orange, null));
        }
    }
}
