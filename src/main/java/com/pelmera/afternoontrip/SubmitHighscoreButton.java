/*
 * A text button in the second right-panel group that sends the player to the online score page,
 * with a checksum of the world map appended to the URL.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * Online group: opens the scores page, carrying the score checksum, and stops the blinking that
 * asked for it.
 */
class SubmitHighscoreButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	SubmitHighscoreButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.rightPanelGroupB,
				activity.layoutX,
				activity.layoutY,
				y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_submit_highscores));
	}
	@Override
	public void onClick() {
		// Without a world map there is nothing to checksum, so the click does nothing and the
		// button keeps blinking.
		if (activity.worldMap != null) {
			activity.openUrl(activity.getResources().getString(R.string.highscore_submit_url) + activity.worldMap.buildChecksum("User1"));
			setBlinking(false);
		}
	}
}
