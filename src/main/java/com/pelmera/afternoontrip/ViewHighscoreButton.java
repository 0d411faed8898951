/*
 * A text button in the first right-panel group that swaps that group for the second one, where the
 * score submission button lives.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * Side menu: opens the online group.
 */
class ViewHighscoreButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	ViewHighscoreButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.rightPanelGroupA,
				activity.layoutX,
				activity.layoutY,
				y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_view_highscores));
	}
	@Override
	public void onClick() {
		// After a click exactly one of the two groups is visible, and this button's own group is
		// the one hidden.
		activity.rightPanelGroupA.setVisible(false);
		activity.rightPanelGroupB.setVisible(true);
	}
}
