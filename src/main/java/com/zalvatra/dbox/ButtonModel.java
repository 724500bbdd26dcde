/*
 * Holds one button's name, its on-state drawable, and its value, held and remote flags.
 */
package com.zalvatra.dbox;

public class ButtonModel
{
    public ButtonModel()
    {

    }
    String Name = "";
    int OnImage = R.drawable.button_on_green;
    boolean Value = false;
    boolean Held = false;
    boolean Remote = false;
}
