/*
 * A clickable text panel in the start menu group that pauses the level view and closes the start
 * menu.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * In the level menu of a completed level: hides the board to show the panorama, until the corner
 * tap resumes the level.
 */
class ShowPanoButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	ShowPanoButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.startMenuGroup,
				activity.layoutX,
				activity.layoutY,
				y,
				z,
				10.95f,
				0.6f, 
				true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_level_panorama));
	}
	@Override
	public void onClick() {
		// paused is set before the menu is hidden, so the level view is already paused when
		// hideStartMenu runs.
		activity.levelView.paused = true;
		activity.hideStartMenu();
	}
}
