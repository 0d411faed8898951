/*
 * A clickable one-line panel in lowestPanelGroup that shows the credits_link_text string and opens
 * the credits_link_url string through the game view's openUrl.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class CreditsLinkButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	/**
	 * The first coordinate is 0.9 of screenWidth and the second is 1 * y, while CreditsPanel in
	 * the same group uses 7 * y, so the two panels are placed at multiples of the same step.
	 */
	CreditsLinkButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.lowestPanelGroup, 
				activity.layoutX,
				activity.layoutY,				
				activity.screenWidth * 0.9f,
				1 * y,				
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		setCharsPerLine(61);
		addLine(activity.getResources().getString(R.string.credits_link_text));
	}
	@Override
	public void onClick() {
		activity.openUrl(activity.getResources().getString(R.string.credits_link_url));
	}
}
