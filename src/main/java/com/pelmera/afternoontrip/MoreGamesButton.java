/*
 * A clickable one-line panel in rightPanelGroupA that opens the market_more_games_url string
 * resource through the game view's openUrl.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MoreGamesButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MoreGamesButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		addLine(activity.getResources().getString(R.string.button_label_more));
	}
	@Override
	public void onClick() {
		// The URL is read from resources at click time rather than kept from construction.
		activity.openUrl(activity.getResources().getString(R.string.market_more_games_url));
	}
}
