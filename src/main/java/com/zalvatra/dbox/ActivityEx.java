/*
 * Base controller for the four screens of the main activity. It shares all state through the
 * MainActivity it is given, such as connection flags, button data and the current screen. Init
 * binds the Bluetooth and AirPlay images for the screen chosen by contentViewIndex and makes a
 * touch on the Bluetooth image open the Bluetooth popup. Subclasses fill the buttons array in
 * Initialize, and that must happen before SetButtonListeners, UpdateState or UnholdButtons run,
 * because each of them walks that array.
 */
package com.zalvatra.dbox;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class ActivityEx extends Activity {
    /**
     * Set by Init, and also by subclass Initialize overrides such as ControlRoomActivity's, so
     * either path leaves it usable.
     */
    protected MainActivity activity;
    public void Initialize(MainActivity activity) {
        // override in subclasses
    }
    /**
     * contentViewIndex must be 0 to 3 so that imgBluetooth is bound before a listener is attached
     * to it; for index 2, for example, the views Bluetooth3 and Airplay3 are used.
     */
    public void Init(MainActivity activity) {
        this.activity = activity;
        switch (this.activity.contentViewIndex) {
            case 0:
                imgBluetooth = this.activity.findViewById(R.id.Bluetooth1);
                imgAirplay = this.activity.findViewById(R.id.Airplay1);
                break;
            case 1:
                imgBluetooth = this.activity.findViewById(R.id.Bluetooth2);
                imgAirplay = this.activity.findViewById(R.id.Airplay2);
                break;
            case 2:
                imgBluetooth = this.activity.findViewById(R.id.Bluetooth3);
                imgAirplay = this.activity.findViewById(R.id.Airplay3);
                break;
            case 3:
                imgBluetooth = this.activity.findViewById(R.id.Bluetooth4);
                imgAirplay = this.activity.findViewById(R.id.Airplay4);
                break;
        }

        // touching the bluetooth image opens the bluetooth popup
        imgBluetooth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts on ACTION_DOWN and returns false, so the touch is not consumed by this
                // listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ActivityEx.this.OpenBluetooth();
                }
                return false;
            }
        });
    }

    protected Button btnBootBTAudio;
    protected ImageView imgBluetooth;
    protected ImageView imgAirplay;
    /**
     * Filled by the subclass's Initialize; each entry's tag holds the button's protocol name,
     * which is looked up in activity.buttonData.
     */
    protected Button[] buttons;

    public void SetButtonListeners() {
        View.OnTouchListener listener = Statics.GetTouchListener(activity);
        // Attach listeners to all buttons
        Statics.SetListenerOnButtons(buttons, listener);
    }
    public void SetBluetoothImage() {
        Statics.SetBluetoothImage(activity.bluetoothConnected, activity, imgBluetooth);
        // On screen index 3 currentActivity is cast to MoreActivity, so that screen's controller
        // must be a MoreActivity.
        if (activity.bluetoothConnected && activity.contentViewIndex == 3) {
            // refresh the line out state and links on the fourth screen
            ((MoreActivity)activity.currentActivity).SetLineOut(activity.lineOutControlRoom);
            ((MoreActivity)activity.currentActivity).SetLinks();
        }
    }
    public void SetAirplayImage() {
        Statics.SetAirplayImage(activity.btAudioConnected, activity, imgAirplay);
    }
    public void UpdateState() {
        Statics.UpdateButtons(buttons, activity);
    }
    /**
     * Releases any held buttons on the current screen, then shows the Bluetooth layout centred
     * over mainView; the BluetoothActivity built at the end wires the popup's views and registers
     * itself on the main activity.
     */
    public void OpenBluetooth() {
        activity.Haptics();
        if (activity.currentActivity != null) {
            activity.currentActivity.UnholdButtons();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View popupView = layoutInflater.inflate(R.layout.content_bluetooth, null);

        // show popup
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.background_portriat_trimmed, null);
        popupWindow.setBackgroundDrawable(drawable);
        popupWindow.showAtLocation(activity.mainView, Gravity.CENTER, 0, 0);
        // A touch outside or the back key dismisses the popup without close(), so the main
        // activity lets go of it here too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.bluetoothActivity = null;
            }
        });

        // Not stored here; the constructor stores itself in activity.bluetoothActivity, and the
        // dismiss listener above clears that reference.
        new BluetoothActivity(activity, popupWindow, popupView);
    }

    /**
     * For each held button this clears Held and sends "dbu,<name>", so a held SSC1 sends
     * "dbu,SSC1". STBE under remote talkback sends "dbu,STBR" instead and stops remote talkback.
     * One haptic pulse is given per released button.
     */
    public void UnholdButtons() {
        for (int i = 0; i < buttons.length; i++ ) {
            String buttonName = buttons[i].getTag().toString();
            ButtonModel model = activity.buttonData.getButtonByName(buttonName);
            if (model.Held) {
                model.Held = false;
                if (model.Name == "STBE" && activity.UseRemoteTalkback()) {
                    activity.sendMessage("dbu,STBR");
                    activity.StopRemoteTalkback();
                } else {
                    activity.sendMessage("dbu," + buttonName);
                }
                activity.Haptics();
            }
        }
    }

}
