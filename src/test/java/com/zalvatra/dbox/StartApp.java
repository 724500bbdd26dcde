/*
 * Plays the user's and the system's part in launching the app, then checks the state MainActivity
 * reaches. answerPrompts grants the five permissions and enables the shadow Bluetooth adapter, and
 * start runs it before building the activity.
 */
package com.zalvatra.dbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in starting the app: the user answers the permission and Bluetooth prompts,
 * then Android creates, starts and resumes MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static void answerPrompts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void start() {
        answerPrompts();
        // setup() takes the activity through create, start and resume, just as Android would at
        // launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.currentActivity instanceof VolumeActivity);
        assertTrue(activity.mScanning);
    }
}
