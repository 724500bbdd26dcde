/*
 * Puts the main activity into a connected state: both connection flags true, five named buttons
 * on, and volume 18. The button lookups assume buttonData already holds those names.
 */
package com.zalvatra.dbox;

public class ConnectionMock {
    public void mock(MainActivity activity) {
        activity.bluetoothConnected = true;
        activity.btAudioConnected = true;
        ButtonData buttonData = activity.buttonData;
        if (buttonData != null) {
            buttonData.getButtonByName("SMLD").Value = true;
            buttonData.getButtonByName("SSC1").Value = true;
            buttonData.getButtonByName("SSC3").Value = true;
            buttonData.getButtonByName("SA1P").Value = true;
            buttonData.getButtonByName("SD1M").Value = true;
        }
        activity.currentVolume = 18;
    }
}
