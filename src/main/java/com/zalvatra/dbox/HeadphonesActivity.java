/*
 * Binds the five headphone source buttons of the main activity's layout and stores them in the
 * inherited buttons array.
 */
package com.zalvatra.dbox;

import android.widget.Button;

public class HeadphonesActivity extends ActivityEx {
    private Button btnAnalog2;
    private Button btnSum2;
    private Button btnBTAudio2;
    private Button btnUSB2;
    private Button btnAES2;

    /**
     * Must run after the main activity's content view is set, because findViewById returns null
     * for ids that are not in the current layout, and any such null goes into buttons as is.
     */
    public void Initialize(MainActivity activityIn)
    {
        // Store a reference to the main activity
        activity = activityIn;

        // Map all buttons
        btnAnalog2 = activity.findViewById(R.id.Analog2);
        btnSum2 = activity.findViewById(R.id.Sum2);
        btnBTAudio2 = activity.findViewById(R.id.BTAudio2);
        btnUSB2 = activity.findViewById(R.id.USB2);
        btnAES2 = activity.findViewById(R.id.AES2);

        // Add buttons to array
        buttons = new Button[]{ btnAnalog2, btnSum2, btnBTAudio2, btnUSB2, btnAES2 };
    }
}
