/*
 * A text panel on the bottom panel group that starts hidden. When shown and clicked, it marks the
 * selected level as completed.
 */
package com.pelmera.afternoontrip;

import android.content.Context;

import com.pelmera.tools.TextPanel;

/**
 * Debug, shown only while logging: marks the selected level as done and rebuilds the map.
 */
class SkipLevelButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	SkipLevelButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.bottomPanelGroup,
				7f * y,
				0.1f,
				4f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_skip_level));
		setVisible(false);
	}
	@Override
	public void onClick() {
		MapLevel level = activity.mapView.getSelectedLevel();
		// With no level selected, the click does nothing.
		if (level != null) {
			level.levelDone = true;
			level.saveProgress(activity.activity.getSharedPreferences(com.pelmera.afternoontrip.AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE).edit());
			// Clearing worldMap after saving makes the map get rebuilt, and the rebuilt map reads
			// the saved LevelDone flag.
			activity.worldMap = null;
		}
	}
}
