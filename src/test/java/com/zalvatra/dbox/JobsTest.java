/*
 * Drives the whole app under Robolectric, with Device standing in for the hardware: each test
 * starts MainActivity, optionally links a device, then touches views or sends device messages and
 * checks the screen, the stored settings and the last message written. The tests share saved
 * settings and shadow state only within a single test, so each one seeds what it needs itself.
 */
package com.zalvatra.dbox;

import static com.zalvatra.dbox.Device.imageOf;
import static com.zalvatra.dbox.Device.popup;
import static com.zalvatra.dbox.Device.tap;
import static com.zalvatra.dbox.Device.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One test for each job of the app, through MainActivity as the app joins its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The first start stores the default settings; a value changed afterwards must survive a
     * second start.
     */
    @Test
    public void firstStartSeedsTheSettingsAndALaterStartKeepsThem() {
        MainActivity app = Device.startApp();
        assertTrue(app.currentActivity instanceof VolumeActivity);
        assertEquals("1", Statics.getPreferenceValueBoolean(app, "autoscan"));
        assertEquals(0.5f, app.talkbackLevel, 0);
        Statics.writeToPreference(app, "autoscan", "0");

        // With autoscan stored as "0", the next start does not begin scanning.
        assertFalse(Device.startApp().mScanning);
    }

    /**
     * The chosen tab shows its lit image while the other tabs show the plain one.
     */
    @Test
    public void tabsAndSwipesSwitchScreensAndLightTheChosenTab() {
        MainActivity app = Device.startApp();
        assertEquals(R.drawable.bottom_button_02, imageOf(app.btnControlroom));

        app.btnControlroom.performClick();
        assertTrue(app.currentActivity instanceof ControlRoomActivity);
        assertNotEquals(R.drawable.bottom_button_02, imageOf(app.btnControlroom));
        assertEquals(R.drawable.bottom_button_01, imageOf(app.btnVolume));

        // A leftward fling from 250 to 50 moves one screen on, from Control Room to Headphones.
        Device.swipe(app.contentArea, 250, 50);
        assertTrue(app.currentActivity instanceof HeadphonesActivity);
        app.btnMore.performClick();
        assertTrue(app.currentActivity instanceof MoreActivity);
        // A rightward fling on the More screen moves back one screen, to index 2.
        Device.swipe(app.contentArea, 50, 250);
        assertEquals(2, app.contentViewIndex);
        app.btnVolume.performClick();
        assertTrue(app.currentActivity instanceof VolumeActivity);
    }

    /**
     * The test runs the popup's full cycle: scan, filter, select, connect, disconnect, then close
     * it by two different routes.
     */
    @Test
    public void bluetoothPopupScansListsSelectsConnectsAndDisconnects() {
        MainActivity app = Device.startApp();
        // A press on a Bluetooth indicator alone opens the popup.
        touch(app.findViewById(R.id.Bluetooth1), MotionEvent.ACTION_DOWN, 1, 1);
        View view = popup().getContentView();
        ViewGroup table = view.findViewById(R.id.tblDevices);
        // Two devices advertise, but only one row appears, so the differently named speaker is
        // left out of the list.
        new Device("Other speaker", "00:11:22:33:44:99").advertise();
        Device device = new Device("DBOX+ 1", "00:11:22:33:44:55");
        device.advertise();
        assertEquals(1, table.getChildCount());
        assertNull(app.device);

        // After scanning is stopped and restarted, the device has to advertise again before its
        // row can be selected.
        tap(view.findViewById(R.id.btnStopScanning));
        assertFalse(app.mScanning);
        tap(view.findViewById(R.id.btnStartScanning));
        assertTrue(app.mScanning);
        device.advertise();
        // Selecting a row ends the scan.
        tap(table.getChildAt(0));
        assertFalse(app.mScanning);
        tap(view.findViewById(R.id.btnConnectSelected));
        device.link(3, 2);
        assertTrue(app.bluetoothConnected);
        assertEquals(R.drawable.bluetooth_on, imageOf(view.findViewById(R.id.Bluetooth5)));

        // Dropping the selected device starts a new scan.
        tap(view.findViewById(R.id.btnDisconnectSelected));
        assertFalse(app.bluetoothConnected);
        assertTrue(app.mScanning);
        device.advertise();
        tap(table.getChildAt(0));
        tap(view.findViewById(R.id.btnConnectSelected));
        device.link(3, 2);
        // Disconnecting the current device also clears the app's device.
        tap(view.findViewById(R.id.btnDisconnectCurrent));
        assertNull(app.device);

        // Back and a swipe each close the popup and clear bluetoothActivity.
        tap(view.findViewById(R.id.btnBack));
        assertNull(app.bluetoothActivity);
        assertFalse(popup().isShowing());
        app.btnMore.performClick();
        tap(app.findViewById(R.id.btnScanSelect));
        assertTrue(popup().isShowing());
        Device.swipe(app.contentArea, 50, 250);
        assertNull(app.bluetoothActivity);
        assertFalse(popup().isShowing());
    }

    /**
     * The first app connects and is remembered; a second start then connects only to that same
     * address.
     */
    @Test
    public void autoscanConnectsOnStartAndLaterOnlyToTheRememberedDevice() {
        MainActivity first = Device.startApp();
        Device remembered = Device.connected();
        assertTrue(first.bluetoothConnected);

        MainActivity second = Device.startApp();
        // Another device with a matching name is ignored by the second start.
        new Device("DBOX+ 2", "00:11:22:33:44:66").advertise();
        assertNull(second.device);
        remembered.advertise();
        assertSame(remembered.device, second.device);
    }

    /**
     * Device.connected offers three services with two characteristics each; the app must take the
     * third service's first characteristic.
     */
    @Test
    public void gattLinkConnectsWakesTheDeviceAndReadsTheBaseline() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        assertTrue(app.bluetoothConnected);
        assertSame(device.characteristic, app.characteristic);
        // On linking, the app writes "all,0" and reads it back, and scanning stops.
        assertEquals("all,0", device.written());
        assertEquals("all,0", new String(shadowOf(device.gatt).getLatestReadBytes()));
        assertFalse(app.mScanning);
        assertEquals(R.drawable.bluetooth_on, imageOf(app.findViewById(R.id.Bluetooth1)));

        // Losing the link turns the indicator off and starts a new scan.
        device.drop();
        assertFalse(app.bluetoothConnected);
        assertTrue(app.mScanning);
        assertEquals(R.drawable.bluetooth_off, imageOf(app.findViewById(R.id.Bluetooth1)));
    }

    /**
     * One batch of messages updates the shared model and the views, both on the current screen and
     * on a screen opened later.
     */
    @Test
    public void deviceMessagesUpdateTheStateAndTheScreenThatShowsIt() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        app.btnControlroom.performClick();
        View speaker = app.findViewById(R.id.Speaker1);

        // A ubd that arrives before fin does not light the button yet.
        device.send("ubd,SSC1,1");
        assertEquals(R.drawable.button_off, imageOf(speaker));
        // After fin, the earlier ubd lights the speaker. pad, bta and rtb set the pad image, the
        // AirPlay indicator and the three talkback-related flags; mxv, mdv and dim produce the two
        // dim limits asserted below.
        device.send("fin", "pad,1", "bta,1", "rtb,1,0,1,0", "mxv,50", "mdv,5", "dim,10");
        assertEquals(R.drawable.button_on_green, imageOf(speaker));
        assertEquals(R.drawable.pad_green, imageOf(app.findViewById(R.id.padImage)));
        assertEquals(R.drawable.airplay_on, imageOf(app.findViewById(R.id.Airplay2)));
        assertTrue(app.buttonData.STBE.Value);
        assertTrue(app.buttonData.SA2P.Value);
        assertFalse(app.buttonData.SA2M.Value);
        assertEquals(41, app.maxDimVolume, 0);
        assertEquals(0.1f, app.minDimVolumePercent, 0.0001f);

        app.btnMore.performClick();
        // urd carries the two LED states in order: control room, then phones.
        device.send("urd,0,1");
        assertEquals(R.drawable.led_on, imageOf(app.findViewById(R.id.LEDControlRoom)));
        assertEquals(R.drawable.led_off, imageOf(app.findViewById(R.id.LEDPhones)));
    }

    /**
     * A press sends dbd and a release sends dbu; the button lights only from the device's ubd
     * answer after fin.
     */
    @Test
    public void routingButtonsSendPressAndReleaseAndShowTheDevicesState() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        app.btnControlroom.performClick();
        View speaker = app.findViewById(R.id.Speaker1);

        touch(speaker, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("dbd,SSC1", device.written());
        touch(speaker, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("dbu,SSC1", device.written());
        device.send("fin", "ubd,SSC1,1");
        assertEquals(R.drawable.button_on_green, imageOf(speaker));

        // Changing screens while a button is held sends its release.
        touch(speaker, MotionEvent.ACTION_DOWN, 1, 1);
        app.btnMore.performClick();
        assertEquals("dbu,SSC1", device.written());
        // Touching Bluetooth4 while Mono2 is held leaves dbu,SMNS as the last write, so that touch
        // also releases the held button.
        touch(app.findViewById(R.id.Mono2), MotionEvent.ACTION_DOWN, 1, 1);
        touch(app.findViewById(R.id.Bluetooth4), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("dbu,SMNS", device.written());
    }

    /**
     * A volume from the device moves the ring without being sent back, so the last write is still
     * "all,0".
     */
    @Test
    public void knobSendsTheVolumeWithinTheDimLimitsAndFollowsTheDevice() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        View knob = app.findViewById(R.id.knob);
        View ring = app.findViewById(R.id.imgLedRing);

        device.send("vol,21");
        // The ring step is round(perc × 31); step 16 covers values from 0.5 to just under 0.532.
        assertEquals(R.drawable.volume_16, imageOf(ring));
        assertEquals("all,0", device.written());
        RulesTest.turnKnob(knob, MotionEvent.ACTION_DOWN, 0.5);
        RulesTest.turnKnob(knob, MotionEvent.ACTION_MOVE, 0.6);
        // A turn to 0.6 sends vol,25 and gives round(18.6) = 19, shown as volume_19.
        assertEquals("vol,25", device.written());
        assertEquals(R.drawable.volume_19, imageOf(ring));

        // Once Dim is lit, the move to 0.65 sends nothing new, and only the release at 0.5 sends
        // vol,21.
        device.send("fin", "ubd,SMLD,1", "dim,20");
        assertEquals(R.drawable.button_on_orange, imageOf(app.findViewById(R.id.Dim)));
        RulesTest.turnKnob(knob, MotionEvent.ACTION_MOVE, 0.65);
        assertEquals("vol,25", device.written());
        RulesTest.turnKnob(knob, MotionEvent.ACTION_UP, 0.5);
        assertEquals("vol,21", device.written());

        TextView name = app.findViewById(R.id.txtDeviceName);
        // ver appends " v" and the number to the name; ref,1 shows the indicator and vrl,1 lights
        // it.
        device.send("ver,12", "ref,1", "vrl,1");
        assertEquals("DBOX+ 1 v12", name.getText().toString());
        View ref = app.findViewById(R.id.imgRefLevel);
        assertEquals(View.VISIBLE, ref.getVisibility());
        assertEquals(R.drawable.led_on, imageOf(ref));

        // A dropped link resets the ring to step 0, the name, the Dim button and the ref
        // indicator.
        device.drop();
        assertEquals(R.drawable.volume_00, imageOf(ring));
        assertEquals(app.getString(R.string.not_connected), name.getText().toString());
        assertEquals(R.drawable.button_off, imageOf(app.findViewById(R.id.Dim)));
        assertEquals(View.INVISIBLE, ref.getVisibility());
    }

    /**
     * Plain talkback only sends button messages. Remote talkback also streams audio, on a
     * background thread, at the stored level.
     */
    @Test
    public void talkbackButtonAndRemoteTalkbackStreamTheMicrophoneAtTheSetLevel() throws Exception {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        // No recording thread exists before remote talkback is in use.
        device.send("rtb,0,1,0,0");
        assertNull(ReflectionHelpers.getField(app, "recordingThread"));
        View talkback = app.findViewById(R.id.Talkback);
        // With remote talkback off, the Talkback button sends its own name.
        touch(talkback, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("dbd,STBE", device.written());
        touch(talkback, MotionEvent.ACTION_UP, 1, 1);

        // An A2DP device at the linked address and A2DP audio routing are set up before remote
        // talkback is switched on.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(new Device("D-BOX+ 1", "00:11:22:33:44:55").device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        app.btnMore.performClick();
        tap(app.findViewById(R.id.btnSettings));
        View settings = popup().getContentView();
        settings.findViewById(R.id.swRemoteTalkback).performClick();
        ((SeekBar) settings.findViewById(R.id.sbTalkbackLevel)).setProgress(75);
        tap(settings.findViewById(R.id.btnClose));
        app.btnVolume.performClick();

        // The fake microphone fills every byte with 7, so any copied audio is easy to recognise.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (byte) 7);
                return size;
            }
        });
        // The listener runs on the talkback thread while this thread reads the list, so a
        // thread-safe list is used.
        final List<byte[]> heard = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                heard.add(audioData);
            }
        });
        // With remote talkback in use, the press is sent as STBR, and the rtb that follows starts
        // the recording thread.
        touch(talkback, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("dbd,STBR", device.written());
        device.send("rtb,1,1,0,0");
        TalkbackThread thread = ReflectionHelpers.getField(app, "recordingThread");
        // Waits up to 100 × 20 ms = 2 s for the first block to reach the player.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(7, heard.get(0)[0]);
        TalkbackObjects objects = ReflectionHelpers.getField(app, "tbObjects");
        // The player's volume comes from the 0.75 level stored before it was built.
        assertEquals(0.75f, (float) ReflectionHelpers.getField(objects.at, "mLeftVolume"), 0);

        // Releasing sends dbu,STBR and stops the thread within 2 s.
        touch(talkback, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("dbu,STBR", device.written());
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    /**
     * Clicks a button of the latest dialog, then runs the work it posted to the main thread.
     */
    private static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Covers the More screen's device commands, their confirmation dialogs, its system intents and
     * its two set commands.
     */
    @Test
    public void moreScreenActionsReachTheDeviceAndTheirDialogsCanBeCancelled() {
        MainActivity app = Device.startApp();
        app.btnMore.performClick();
        assertEquals("v1.0.4", ((TextView) app.findViewById(R.id.txtVersionNumber)).getText().toString());
        // Setup mode is enabled only while connected; booting Bluetooth audio stays disabled until
        // bta,1 arrives.
        assertFalse(app.findViewById(R.id.btnEnterSetupMode).isEnabled());
        Device device = Device.connected();
        assertTrue(app.findViewById(R.id.btnEnterSetupMode).isEnabled());
        assertFalse(app.findViewById(R.id.btnBootBTAudio).isEnabled());

        tap(app.findViewById(R.id.btnEnterSetupMode));
        assertEquals("set,1", device.written());
        tap(app.findViewById(R.id.btnDisableBluetooth));
        // Cancelling leaves "set,1" as the last write, so nothing was sent.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("set,1", device.written());
        tap(app.findViewById(R.id.btnDisableBluetooth));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming sends the Bluetooth enable button's release.
        assertEquals("dbu,SBTE", device.written());
        device.send("bta,1");
        app.btnMore.performClick();
        tap(app.findViewById(R.id.btnBootBTAudio));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("rst,4", device.written());

        // Each button starts an intent, which is checked by its action, its selector category or
        // its wrapped mailto data.
        tap(app.findViewById(R.id.btnDeviceSettings));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        tap(app.findViewById(R.id.btnDeviceMusic));
        assertTrue(shadowOf(app).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        tap(app.findViewById(R.id.btnEmailSupport));
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());

        // ref,1 shows the set-ref button; both set commands return to screen 0.
        device.send("ref,1");
        app.btnMore.performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.btnSetRefLevel).getVisibility());
        tap(app.findViewById(R.id.btnSetRefLevel));
        assertEquals("set,ref", device.written());
        assertEquals(0, app.contentViewIndex);
        app.btnMore.performClick();
        tap(app.findViewById(R.id.btnSetDimAmount));
        assertEquals("set,dim", device.written());
        assertEquals(0, app.contentViewIndex);
    }

    /**
     * The activity is built directly rather than through Device.startApp, and keep-open starts out
     * checked.
     */
    @Test
    public void settingsPopupStoresEachSettingAndClosesItself() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        app.btnMore.performClick();
        tap(app.findViewById(R.id.btnSettings));
        View settings = popup().getContentView();
        assertTrue(((Switch) settings.findViewById(R.id.swKeepOpen)).isChecked());
        // Each of four switches is flipped once and the slider is set to 75; the keep-screen-on
        // flag is cleared at once.
        settings.findViewById(R.id.swKeepOpen).performClick();
        settings.findViewById(R.id.swAutoscan).performClick();
        settings.findViewById(R.id.swHaptics).performClick();
        settings.findViewById(R.id.swRotate).performClick();
        ((SeekBar) settings.findViewById(R.id.sbTalkbackLevel)).setProgress(75);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tap(settings.findViewById(R.id.btnClose));
        assertFalse(popup().isShowing());

        // After a full teardown and a new start, every stored change is still in effect: no
        // keep-on flag, no scan, level 0.75, haptic feedback on a tap and rotate set to "1".
        controller.pause().stop().destroy();
        app = Device.startApp();
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(app.mScanning);
        assertEquals(0.75f, app.talkbackLevel, 0);
        tap(app.btnMore);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(app.mainView).lastHapticFeedbackPerformed());
        assertEquals("1", Statics.getPreferenceValueBoolean(app, "rotate"));
    }

    /**
     * Sends one accelerometer reading with y as the only gravity component; -9.8 means upside down
     * and 9.8 means upright.
     */
    private static void turnPhone(SensorManager sensors, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, y, 0}).build());
    }

    /**
     * Without the rotate setting, the upside-down reading changes nothing; with it, the screen
     * follows the phone both ways.
     */
    @Test
    public void phoneTurnedUpsideDownRotatesOnlyWithTheRotateSettingAndBackKeepsTheAppRunning() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity app = Device.startApp();
        turnPhone(sensors, -9.8f);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, app.getRequestedOrientation());

        Statics.writeToPreference(app, "rotate", "1");
        turnPhone(sensors, 9.8f);
        turnPhone(sensors, -9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, app.getRequestedOrientation());
        turnPhone(sensors, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());

        // Back does not finish the activity.
        app.onBackPressed();
        assertFalse(app.isFinishing());
    }

    /**
     * isMocking is set before setup, so the mocked connection state is already in place when the
     * activity is created.
     */
    @Test
    public void mockedConnectionShowsAConnectedDeviceWithButtonsOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().isMocking = true;
        MainActivity app = controller.setup().get();
        assertTrue(app.bluetoothConnected);
        assertEquals(R.drawable.bluetooth_on, imageOf(app.findViewById(R.id.Bluetooth1)));
        assertEquals(R.drawable.airplay_on, imageOf(app.findViewById(R.id.Airplay1)));
        assertEquals(R.drawable.volume_13, imageOf(app.findViewById(R.id.imgLedRing)));
        assertEquals(R.drawable.button_on_orange, imageOf(app.findViewById(R.id.Dim)));
        app.btnControlroom.performClick();
        assertEquals(R.drawable.button_on_green, imageOf(app.findViewById(R.id.Speaker1)));
        assertEquals(R.drawable.button_off, imageOf(app.findViewById(R.id.Speaker2)));
    }
}
