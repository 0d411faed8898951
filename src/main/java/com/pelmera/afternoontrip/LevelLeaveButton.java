/*
 * A clickable one-line panel in startMenuGroup that leaves the current level selection by calling
 * the game view's cancelLevelSelection.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class LevelLeaveButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	/**
	 * As in CloseLevelMenuButton, the parameter named z fills the first coordinate slot and y
	 * fills the second.
	 */
	LevelLeaveButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float z, float y) {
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
				z,
				y,
				10.95f,
				0.6f, 
				true);
		this.activity = activity;		
		addLine(activity.getResources().getString(R.string.button_label_level_leave));
	}
	@Override
	public void onClick() {
		activity.cancelLevelSelection();		
	}
}
