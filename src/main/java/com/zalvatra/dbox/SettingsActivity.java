/*
 * Binds five switches, a talkback level slider and a close button on an already inflated popup
 * view to the app's stored settings. Each switch shows its stored value, then writes "1" or "0" on
 * every change and may call back into MainActivity.
 */
package com.zalvatra.dbox;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * Drives the settings popup; like BluetoothActivity it is built directly on an inflated view and
 * acts as a view controller. Each switch shows and writes one "1"/"0" setting.
 */
public class SettingsActivity {
    MainActivity _mainActivity;
    PopupWindow _window;
    View _popupView;
    SeekBar sbTalkbackLevel;
    Button btnClose;

    /**
     * The three fields are assigned before any BindSetting call, because BindSetting reads both
     * _popupView and _mainActivity.
     */
    public SettingsActivity(MainActivity activity, final PopupWindow popupWindow, View popupView) {
        _mainActivity = activity;
        _window = popupWindow;
        _popupView = popupView;

        BindSetting(R.id.swRotate, "rotate");
        BindSetting(R.id.swAutoscan, "autoscan");
        BindSetting(R.id.swHaptics, "haptics");
        BindSetting(R.id.swKeepOpen, "keep_open");
        BindSetting(R.id.swRemoteTalkback, "remote_talkback");

        // The listener is attached after the stored level is shown, so showing it writes nothing.
        sbTalkbackLevel = _popupView.findViewById(R.id.sbTalkbackLevel);
        // The level is a fraction scaled to whole progress steps, for example 0.5 becomes 50.
        sbTalkbackLevel.setProgress(Math.round(_mainActivity.talkbackLevel * 100));
        sbTalkbackLevel.setOnSeekBarChangeListener(new seekbarChangeListener(_mainActivity));

        btnClose = _popupView.findViewById(R.id.btnClose);
        // Returning true for every event consumes the touch, so only this listener's ACTION_UP
        // branch acts and the button's own click handling never runs.
        btnClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    _mainActivity.Haptics();
                    _window.dismiss();
                }
                return true;
            }
        });
    }

    private void BindSetting(int viewId, final String key) {
        CompoundButton toggle = _popupView.findViewById(viewId);
        // Only an exact "1" shows as checked; a key that was never written reads "0" and shows as
        // unchecked.
        toggle.setChecked(Statics.getPreferenceValueBoolean(_mainActivity, key).equals("1"));
        // The listener is attached after setChecked, so showing the stored value writes nothing.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _mainActivity.Haptics();
                // The value is stored before the follow-up call below runs.
                Statics.writeToPreference(_mainActivity, key, isChecked ? "1" : "0");
                // keep_open reacts to both states, rotate only to being turned off, and
                // remote_talkback only to being turned on; autoscan and haptics are only stored.
                if (key.equals("keep_open")) {
                    _mainActivity.SetKeepOpen();
                } else if (key.equals("rotate") && !isChecked) {
                    _mainActivity.setDefaultRotation();
                } else if (key.equals("remote_talkback") && isChecked) {
                    _mainActivity.InitRemoteTalkbackAudio();
                }
            }
        });
    }
}
