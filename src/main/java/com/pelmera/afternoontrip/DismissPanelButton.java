/*
 * A panel in modeSelectGroup whose onClick hides that whole group and, when a level view exists,
 * sets its showHud flag so the level HUD is drawn again.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class DismissPanelButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	/**
	 * Unlike its siblings, its position and width are scaled from x, with 1.6 * x and 9 * x,
	 * rather than taken from layoutY, and its text wraps at 44 characters.
	 */
	DismissPanelButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float x, float y) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				false, // non-clickable
				null, 
				activity.modeSelectGroup, 
				activity.layoutX,
				1.6f * x,
				0.9f * y,
				x * 9f,
				10.75f,
				0.6f,
				false);
		this.activity = activity;	
		setCharsPerLine(44);
	}
	@Override
	public void onClick() {
		activity.modeSelectGroup.setVisible(false);
		if (activity.levelView != null)
			activity.levelView.showHud = true;
	}
}
