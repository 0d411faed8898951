/*
 * A clickable text panel on the scene root whose lines come from a string array, and whose shown
 * line is the music setting. The constructor restores that line from the MusicVolume preference,
 * and each click applies and saves it.
 */
package com.pelmera.afternoontrip;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelmera.tools.TextPanel;

/**
 * On the title page: switches the music off and on, stored as the MusicVolume line.
 */
class MusicMenuButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MusicMenuButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.sceneRoot,
				activity.layoutX,
				activity.layoutY,
				3.5f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		String[] texts = activity.getResources().getStringArray(R.array.button_label_music_settings_texts);
		for (int i = 0; i < texts.length; i++)
			addLine(texts[i]);
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		// Without a stored value, the last line is shown.
		this.currentLine = prefs.getInt("MusicVolume", lastLineIndex());
	}
	@Override
	public void onClick() {
		// nextLine already moved to the other line: off, or on with the title music
		activity.setVolume(currentLine, activity.getResources().getString(R.string.music_logo_sound));
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MusicVolume", currentLine);
		editor.commit();
	}
}
