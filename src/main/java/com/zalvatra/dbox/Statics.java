package com.zalvatra.dbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Helpers shared by the main activity and the screen helpers: settings, connection images and the
 * routing buttons' touch handling.
 */
public class Statics {
    /**
     * Every setting lives in this one private file. Renaming it leaves the values stored so far
     * behind.
     */
    private static final String PREFERENCES_NAME = "settings";

    /**
     * Judged from what the Android emulator reports in Build.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void writeToPreference(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes the disk later. A read right after
        // this already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null for a key that was never written.
     */
    public static String getPreferenceValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * On/off settings are stored as "1" or "0"; a key that was never written reads "0".
     */
    public static String getPreferenceValueBoolean(Context context, String key) {
        // Callers compare against "1", so any other stored text reads as off.
        return getPreferences(context).getString(key, "0");
    }

    /**
     * Posted to the UI thread, since GATT callbacks call this from their own threads.
     */
    public static void SetBluetoothImage(boolean connected, MainActivity activity, ImageView image) {
        SetImage(activity, image, connected ? R.drawable.bluetooth_on : R.drawable.bluetooth_off);
    }

    public static void SetAirplayImage(boolean connected, MainActivity activity, ImageView image) {
        SetImage(activity, image, connected ? R.drawable.airplay_on : R.drawable.airplay_off);
    }

    /**
     * The view is touched only on the UI thread, whichever thread asks.
     */
    private static void SetImage(MainActivity activity, final ImageView image, final int imageId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setImageResource(imageId);
            }
        });
    }

    public static void SetListenerOnButtons(Button[] buttons, View.OnTouchListener listener) {
        for (Button button : buttons) {
            button.setOnTouchListener(listener);
        }
    }

    public static void UpdateButtons(Button[] buttons, MainActivity activity) {
        for (Button button : buttons) {
            // The buttons show whatever state buttonData holds for them. Nothing is sent to the
            // device here.
            activity.buttonData.SetButtonState(button);
        }
    }

    /**
     * Press holds the button and sends dbd, release sends dbu; the lit state is left to the
     * device's ubd answer. Talkback under remote talkback is sent as STBR.
     */
    public static View.OnTouchListener GetTouchListener(final MainActivity activity) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first four characters of the tag name the button. A tag must have at least
                // four characters, and any after the fourth are ignored.
                String buttonName = v.getTag().toString().substring(0, 4);
                ButtonModel model = activity.buttonData.getButtonByName(buttonName);
                // STBE is matched by identity. Only this button can turn into STBR.
                boolean remoteTalkback = model == activity.buttonData.STBE && activity.UseRemoteTalkback();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    model.Held = true;
                    activity.sendMessage(remoteTalkback ? "dbd,STBR" : "dbd," + buttonName);
                    activity.Haptics();
                } else if (event.getAction() == MotionEvent.ACTION_UP && model.Held) {
                    model.Held = false;
                    activity.sendMessage(remoteTalkback ? "dbu,STBR" : "dbu," + buttonName);
                    // Remote talkback is stopped locally only on release, after dbu has been sent.
                    if (remoteTalkback) {
                        activity.StopRemoteTalkback();
                    }
                    activity.Haptics();
                }
                // Not consumed, so the button keeps its own pressed state and click handling.
                return false;
            }
        };
    }
}
