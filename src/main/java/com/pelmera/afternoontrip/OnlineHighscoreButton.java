/*
 * A clickable text panel in the view's right panel group B that opens the highscore list when
 * clicked.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * Online group: opens the list of online highscores.
 */
class OnlineHighscoreButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	OnlineHighscoreButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		addLine(activity.getResources().getString(R.string.button_label_online_highscores));
	}
	@Override
	public void onClick() {
		// The address comes from a string resource, and the view's openUrl handles opening it.
		activity.openUrl(activity.getResources().getString(R.string.highscore_list_url));
	}
}
