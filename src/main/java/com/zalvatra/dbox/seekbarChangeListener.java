/*
 * Turns seek bar movements into a talkback level, saves it as a preference string, stores it on
 * the activity and then applies it through the activity's gain update.
 */
package com.zalvatra.dbox;

import android.widget.SeekBar;

public class seekbarChangeListener implements SeekBar.OnSeekBarChangeListener {

	MainActivity activity;

	public seekbarChangeListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser) {
		// Progress is divided by 100, so 75 becomes 0.75.
		float newLevel = progress / 100.0f;

                Statics.writeToPreference(activity, "talkback_level", Float.toString(newLevel));
		// The field is set before the gain update runs, so the activity already holds the new
		// level during that call.
		activity.talkbackLevel = newLevel;
		activity.UpdateTalkbackLevelGain();

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
