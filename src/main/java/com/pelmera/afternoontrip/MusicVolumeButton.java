/*
 * A clickable multi-line panel in lowerPanelGroup whose shown line sets the music volume. The line
 * index divided by lastLineIndex() gives the volume fraction, which is applied to the sound
 * manager at construction and on each click, and the index is saved as "MusicVolume" in the
 * private shared preferences.
 */
package com.pelmera.afternoontrip;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelmera.tools.TextPanel;

class MusicVolumeButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MusicVolumeButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		String[] texts = activity.getResources().getStringArray(R.array.button_label_music_settings_texts);
		for (int i = 0; i < texts.length; i++)
			addLine(texts[i]);
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		// With no saved value, the index defaults to texts.length - 1, the last label.
		this.currentLine = prefs.getInt("MusicVolume", texts.length - 1);
		// The fraction is currentLine / lastLineIndex(), computed in float; index 1 with a
		// lastLineIndex() of 3 gives about 0.33.
		activity.soundManager.setMusicVolume((float)currentLine / (float)lastLineIndex());
	}
	@Override
	public void onClick() {
		dirty = true;
		activity.soundManager.setMusicVolume((float)currentLine / (float)lastLineIndex());
		// The menu track starts with the new volume already set.
		activity.soundManager.playMusic(activity.getResources().getString(R.string.music_menu), false, 0.5f);
		SharedPreferences prefs = activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MusicVolume", currentLine);
		// commit() writes the preference synchronously, so the index is stored before onClick
		// returns.
		editor.commit();
	}
}
