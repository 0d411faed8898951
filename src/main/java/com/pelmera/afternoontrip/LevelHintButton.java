package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class LevelHintButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	LevelHintButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		addLine(activity.getResources().getString(R.string.button_label_level_hint));
	}
	@Override
	public void onClick() {
		// A hint is played before the start menu hides. levelView must be non-null here,
		// because nothing checks it.
		activity.levelView.showHint();
		activity.hideStartMenu();
	}
}
