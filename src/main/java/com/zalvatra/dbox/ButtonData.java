/*
 * Keeps a fixed table of 21 button models that is built once by the constructor and looked up by
 * name. SetButtonState paints a view's background from its model's state on the UI thread. STBE,
 * SA2P and SA2M are also kept as direct fields that point at the same objects stored in the table,
 * so a change made through either one is seen by both.
 */
package com.zalvatra.dbox;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.Button;

public class ButtonData {
    /**
     * Capacity 21 matches the slots 0 to 20 that loadButtonData fills.
     */
    private ButtonModel[] buttonData = new ButtonModel[21];
    /**
     * Number of filled slots that the loops cover; it stays 0 until loadButtonData finishes.
     */
    private int lastIndex = 0;
    /**
     * One off-state drawable, loaded once and shared by every button shown as off.
     */
    private Drawable buttonOff;
    private MainActivity activity;

    public ButtonModel STBE = null;
    public ButtonModel SA2P = null;
    public ButtonModel SA2M = null;

    public ButtonData(MainActivity activity) {
        this.activity = activity;
        this.buttonOff = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.button_off, null);
        loadButtonData();
    }
    /**
     * Matches by substring and returns the first model whose Name contains the given text, or null
     * when none does. For example, "SA2" returns SA2P at slot 4 before SA2M at slot 13.
     */
    public ButtonModel getButtonByName(String name) {
        for (int i = 0; i < lastIndex; i++) {
            if (buttonData[i].Name.contains(name)) {
                return buttonData[i];
            }
        }
        return null;
    }
    /**
     * Resets Value and Held on every model; Remote is left unchanged.
     */
    public void clearButtonValues() {
        for (int i = 0; i < lastIndex; i++) {
            buttonData[i].Value = false;
            buttonData[i].Held = false;
        }
    }
    /**
     * True when no model is held, and also before the table is loaded, since lastIndex is then 0.
     */
    public boolean noButtonsHeld() {
        for (int i = 0; i < lastIndex; i++) {
            if (buttonData[i].Held) {
                return false;
            }
        }
        return true;
    }

    public void SetButtonState(final Button button) {
        if (button != null) {
            // Only the first four characters of the tag are used, so a tag shorter than four
            // characters makes substring throw.
            String buttonName = button.getTag().toString().substring(0, 4);
            final ButtonModel model = getButtonByName(buttonName);

            if (model != null) {
                // There are three outcomes: off shows buttonOff, on shows the model's OnImage, and
                // on for STBE with Remote set shows the blue drawable. Each is posted to the UI
                // thread so this can be called from any thread.
                if (model.Value) {
                    // special case for talkback button when talking remotely - it needs to be solid blue
                    if (model.Name == "STBE" && model.Remote) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setBackground(ResourcesCompat.getDrawable(ButtonData.this.activity.getResources(), R.drawable.button_on_blue, null));
                                button.invalidate();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setBackground(ResourcesCompat.getDrawable(ButtonData.this.activity.getResources(), model.OnImage, null));
                                button.invalidate();
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setBackground(buttonOff);
                            button.invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Calling this again replaces every model, and STBE, SA2P and SA2M then point at the new
     * objects.
     */
    public void loadButtonData() {
        buttonData[0] = new ButtonModel();
        buttonData[0].Name = "SSOM";
        buttonData[0].OnImage = R.drawable.button_on_green;
        buttonData[1] = new ButtonModel();
        buttonData[1].Name = "SD1P";
        buttonData[1].OnImage = R.drawable.button_on_green;
        buttonData[2] = new ButtonModel();
        buttonData[2].Name = "SD2P";
        buttonData[2].OnImage = R.drawable.button_on_green; 
        buttonData[3] = new ButtonModel();
        buttonData[3].Name = "SA1P";
        buttonData[3].OnImage = R.drawable.button_on_green;
        SA2P = new ButtonModel();
        SA2P.Name = "SA2P";
        SA2P.OnImage = R.drawable.button_on_blue;
        buttonData[4] = SA2P; 
        buttonData[5] = new ButtonModel();
        buttonData[5].Name = "SSOP";
        buttonData[5].OnImage = R.drawable.button_on_green;
        buttonData[6] = new ButtonModel();
        buttonData[6].Name = "SSC1";
        buttonData[6].OnImage = R.drawable.button_on_green;
        buttonData[7] = new ButtonModel();
        buttonData[7].Name = "SSC2";
        buttonData[7].OnImage = R.drawable.button_on_green;
        buttonData[8] = new ButtonModel();
        buttonData[8].Name = "SSC3";
        buttonData[8].OnImage = R.drawable.button_on_green;
        buttonData[9] = new ButtonModel();
        buttonData[9].Name = "SMNM";
        buttonData[9].OnImage = R.drawable.button_on_orange;
        buttonData[10] = new ButtonModel();
        buttonData[10].Name = "SSID";
        buttonData[10].OnImage = R.drawable.button_on_green;
        buttonData[11] = new ButtonModel();
        buttonData[11].Name = "SP1S";
        buttonData[11].OnImage = R.drawable.button_on_green;
        buttonData[12] = new ButtonModel();
        buttonData[12].Name = "SMNS";
        buttonData[12].OnImage = R.drawable.button_on_orange;
        SA2M = new ButtonModel();
        SA2M.Name = "SA2M";
        SA2M.OnImage = R.drawable.button_on_blue; 
        buttonData[13] = SA2M;
        buttonData[14] = new ButtonModel();
        buttonData[14].Name = "SA1M";
        buttonData[14].OnImage = R.drawable.button_on_green; 
        buttonData[15] = new ButtonModel();
        buttonData[15].Name = "SD2M";
        buttonData[15].OnImage = R.drawable.button_on_green; 
        buttonData[16] = new ButtonModel();
        buttonData[16].Name = "SD1M";
        buttonData[16].OnImage = R.drawable.button_on_green; 
        STBE = new ButtonModel();
        STBE.Name = "STBE";
        STBE.OnImage = R.drawable.button_on_red; 
        buttonData[17] = STBE;
        buttonData[18] = new ButtonModel();
        buttonData[18].Name = "SLOS";
        buttonData[18].OnImage = R.drawable.button_on_red; 
        buttonData[19] = new ButtonModel();
        buttonData[19].Name = "SBTE";
        buttonData[19].OnImage = R.drawable.button_on_blue; 
        buttonData[20] = new ButtonModel();
        buttonData[20].Name = "SMLD";
        buttonData[20].OnImage = R.drawable.button_on_orange; 
        // Set last, so lookups only see the table once every slot is filled.
        lastIndex = buttonData.length;
    }
}
