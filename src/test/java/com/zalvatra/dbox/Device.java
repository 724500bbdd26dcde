package com.zalvatra.dbox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the device for the tests through Robolectric's shadows: it advertises, offers its GATT
 * services, answers the app's connection and sends it messages.
 */
class Device {
    final BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCallback callback;
    BluetoothGattCharacteristic characteristic;

    Device(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Starts the app as StartApp does. */
    static MainActivity startApp() {
        StartApp.answerPrompts();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app and lets it find and connect to a device, and wake it in the 1.6 s after. */
    static Device connected() {
        // The routing test shows that a device with another name is not listed. This name is one
        // the app accepts.
        Device device = new Device("DBOX+ 1", "00:11:22:33:44:55");
        device.advertise();
        // Three services of two characteristics is the only shape for which link() sets
        // characteristic.
        device.link(3, 2);
        // Runs the main looper's delayed tasks that fall due within this span. A shorter idle
        // leaves the wake-up pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return device;
    }

    /** Delivers a scan result to every scan the app runs. */
    void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        // A copy, so callbacks that stop or start a scan do not change the list while it is being
        // walked.
        List<ScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback scan : scans) {
            // The first argument is the callback type; 1 is CALLBACK_TYPE_ALL_MATCHES.
            scan.onScanResult(1, result);
        }
    }

    /** Offers the services to the app's latest connection and reports it connected. */
    void link(int services, int characteristics) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The app may have connected more than once, as after a disconnect in the popup. Only the
        // newest connection is answered.
        gatt = gatts.get(gatts.size() - 1);
        for (int s = 0; s < services; s++) {
            // The UUIDs are random on every run, so the app has to find its characteristic by
            // position.
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int c = 0; c < characteristics; c++) {
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            // Services are added before the connection is reported, so a discovery started from
            // that callback finds them.
            shadowOf(gatt).addDiscoverableService(service);
        }
        callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Any other shape leaves characteristic null, and send() would then throw.
        if (services == 3 && characteristics == 2) {
            // the one that the app takes: the third service's first characteristic
            characteristic = gatt.getServices().get(2).getCharacteristics().get(0);
        }
    }

    /** The device drops the link. */
    void drop() {
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Sends the device's messages to the app as notifications. */
    void send(String... messages) {
        for (String message : messages) {
            // setValue(String) stores the text as UTF-8, matching how the app decodes it.
            characteristic.setValue(message);
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** The message the app wrote last. */
    String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Null until the app has written something.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick horizontal fling along the bottom of the view, once the views are laid out. */
    static void swipe(View view, float fromX, float toX) {
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        // Five pixels inside the bottom edge, so the touch lands within the view. This needs the
        // layout that the idle above completes.
        float y = view.getHeight() - 5;
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Events 20 ms apart. A 250 to 50 swipe covers 200 px in 40 ms, about 5,000 px/s, well
            // past both swipe thresholds.
            MotionEvent event = MotionEvent.obtain(time, time + 20 * i, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The drawable resource that an image view shows, or that a view has as its background. */
    static int imageOf(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return shadowOf(drawable).getCreatedFromResId();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void tap(View view) {
        // Down and up at the same point inside the view, so the view's own up handling runs.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }
}
