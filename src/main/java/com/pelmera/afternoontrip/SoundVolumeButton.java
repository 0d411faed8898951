/*
 * A clickable panel in the lower panel group whose current line sets the effects volume. The
 * constructor restores the line from the SoundVolume preference and applies it at once. Each click
 * applies and stores it again.
 */
package com.pelmera.afternoontrip;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelmera.tools.TextPanel;

/**
 * Settings page: the volume of the sound effects, one line per step from off to loud, stored as
 * the SoundVolume line.
 */
class SoundVolumeButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	SoundVolumeButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.lowerPanelGroup,
				activity.layoutX,
				activity.layoutY,
				y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		String[] texts = activity.getResources().getStringArray(R.array.button_label_sound_settings_texts);
		for (int i = 0; i < texts.length; i++)
			addLine(texts[i]);
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		// Without a stored value, the last line, which is the loudest, is used.
		this.currentLine = prefs.getInt("SoundVolume", texts.length - 1);
		// The volume is the line's share of the last index. With four lines, index 2 gives 2 / 3,
		// about 0.67, and the last line gives 1.
		activity.soundManager.setEffectsVolume((float)currentLine / (float)lastLineIndex());
	}
	@Override
	public void onClick() {
		dirty = true;
		activity.soundManager.setEffectsVolume((float)currentLine / (float)lastLineIndex());
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Committed so the next construction starts on this line.
		editor.putInt("SoundVolume", currentLine);
		editor.commit();
	}
}
