/*
 * A clickable text panel in the view's start menu group, labelled from a string resource, that
 * leaves the level menu for another page.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * In the level menu: opens the settings page.
 */
class LevelSettingsButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	LevelSettingsButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		addLine(activity.getResources().getString(R.string.button_label_level_settings));
	}
	@Override
	public void onClick() {
		// The start menu is hidden before the camera scrolls to page (0, -1).
		activity.hideStartMenu();
		activity.camera.scrollToPage(0, -1);
	}
}
