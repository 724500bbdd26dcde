/*
 * Robolectric tests that start MainActivity, link a simulated device through the Device helper,
 * push GATT callbacks, text messages or touches into it, and assert on the activity's fields, the
 * last written message or the popup's views. Most scenarios begin with Device.startApp and then
 * Device.connected, so each assertion reads a freshly started activity. The tests cover connection
 * failures, malformed or out-of-range messages, sending with no characteristic, button lookup and
 * reset, popup selection across a rescan, and how the knob handles jumps and the dim minimum.
 */
package com.zalvatra.dbox;

import static com.zalvatra.dbox.Device.popup;
import static com.zalvatra.dbox.Device.tap;
import static com.zalvatra.dbox.Device.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void gattFailuresDisconnectAndOnlyTheKnownServiceLayoutConnects() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        // A connected state that arrives with a failure status must not count as a connection, and
        // no characteristic may be kept.
        device.callback.onConnectionStateChange(device.gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
        assertNull(app.characteristic);
        assertFalse(app.bluetoothConnected);

        app = Device.startApp();
        device = Device.connected();
        assertTrue(app.bluetoothConnected);
        // A failed descriptor read alone leaves the link up, while the later connection change
        // with a nonzero status brings it down.
        device.callback.onDescriptorRead(device.gatt, new BluetoothGattDescriptor(UUID.randomUUID(),
                BluetoothGattDescriptor.PERMISSION_READ), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertTrue(app.bluetoothConnected);
        device.callback.onConnectionStateChange(device.gatt, 8, BluetoothProfile.STATE_CONNECTED);
        assertFalse(app.bluetoothConnected);

        app = Device.startApp();
        device = Device.connected();
        // A refused characteristic write drops the connection.
        device.callback.onCharacteristicWrite(device.gatt, device.characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertFalse(app.bluetoothConnected);

        app = Device.startApp();
        device.advertise();
        // Linking with these argument pairs must not connect, unlike the layout that
        // Device.connected sets up.
        device.link(2, 2);
        assertFalse(app.bluetoothConnected);
        app = Device.startApp();
        device.advertise();
        device.link(3, 1);
        assertFalse(app.bluetoothConnected);
        assertNull(app.characteristic);
    }

    @Test
    public void messagesOutsideTheRulesChangeNothingOrFallBack() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        // A maximum of zero is not applied, so maxVolume keeps its starting 42.
        device.send("mxv,0");
        assertEquals(42, app.maxVolume, 0);
        // Three fields are too few, so neither button changes; the four-field form that follows is
        // the accepted shape.
        device.send("rtb,1,0,1");
        assertFalse(app.buttonData.STBE.Value);
        assertFalse(app.buttonData.SA2P.Value);
        device.send("rtb,1,0,1,1");
        // Remote is set by hand here only so the assertion below can show that entering setup mode
        // clears it.
        app.buttonData.STBE.Remote = true;
        device.send("smv,1");
        assertTrue(app.setupMode);
        assertFalse(app.buttonData.STBE.Remote);
    }

    @Test
    public void sendingWithoutACharacteristicDisconnects() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        // With no characteristic left to write to, sending disconnects and also closes the GATT
        // handle.
        app.setCharacteristic(null);
        app.sendMessage("all,0");
        assertFalse(app.bluetoothConnected);
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void buttonsAreFoundByPartOfTheirNameAndClearedOnDisconnect() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        // The lookup matches on part of a name, so "SD" finds SD1P, and a name that matches
        // nothing returns null.
        assertEquals("SD1P", app.buttonData.getButtonByName("SD").Name);
        assertNull(app.buttonData.getButtonByName("XXXX"));
        device.send("ubd,SSC2,1", "ubd,SMLD,1");
        assertTrue(app.isDimOn);
        assertTrue(app.buttonData.getButtonByName("SSC2").Value);

        device.drop();
        assertFalse(app.isDimOn);
        assertFalse(app.buttonData.getButtonByName("SSC2").Value);
    }

    @Test
    public void bluetoothPopupKeepsTheSelectionWhenTheListIsReloaded() {
        MainActivity app = Device.startApp();
        // A touch-down on the Bluetooth control opens the popup that lists the scanned devices.
        touch(app.findViewById(R.id.Bluetooth1), MotionEvent.ACTION_DOWN, 1, 1);
        View view = popup().getContentView();
        ViewGroup table = view.findViewById(R.id.tblDevices);
        Device first = new Device("DBOX+ 1", "00:11:22:33:44:55");
        Device second = new Device("DBOX+ 2", "00:11:22:33:44:66");
        first.advertise();
        second.advertise();
        // Row 1 holds the second device because it advertised second.
        tap(table.getChildAt(1));

        tap(view.findViewById(R.id.btnReStartScanning));
        // After the rescan the two devices advertise in reverse order, so the selected device
        // moves to row 0 and must still be the selected, gray one.
        second.advertise();
        first.advertise();
        View selected = table.getChildAt(0);
        assertEquals("DBOX+ 2", ((TextView) selected.findViewById(R.id.device_name)).getText().toString());
        assertEquals(Color.GRAY, ((ColorDrawable) selected.getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) table.getChildAt(1).getBackground()).getColor());
        tap(view.findViewById(R.id.btnConnectSelected));
        assertSame(second.device, app.device);
    }

    /** Touches the knob at the angle that stands for the value. */
    static void turnKnob(View knob, int action, double value) {
        // The angle runs linearly from -4.3196898 radians at value 0 to 1.1780972 radians at value
        // 1; for example, 0.5 gives -1.5707963, straight up.
        double angle = -4.3196898 + value * (1.1780972 + 4.3196898);
        // The touch falls on a circle a third of the width out from the centre, inside the knob.
        float radius = knob.getWidth() / 3f;
        touch(knob, action, (float) (knob.getWidth() / 2f + radius * Math.cos(angle)), (float) (knob.getHeight() / 2f + radius * Math.sin(angle)));
    }

    @Test
    public void knobIgnoresJumpsAndRaisesValuesBelowTheDimMinimum() {
        MainActivity app = Device.startApp();
        Device device = Device.connected();
        View knob = app.findViewById(R.id.knob);
        // Starting at volume 21, a touch at 0.8 is too far a jump to apply, so the write is
        // "all,0" and not a volume.
        device.send("vol,21");
        turnKnob(knob, MotionEvent.ACTION_DOWN, 0.8);
        assertEquals("all,0", device.written());

        // With dimming on and a dim level of 20, a touch at 0.0 is raised, and vol,2 is sent.
        device.send("vol,4", "fin", "ubd,SMLD,1", "dim,20");
        turnKnob(knob, MotionEvent.ACTION_DOWN, 0.0);
        assertEquals("vol,2", device.written());
    }
}
