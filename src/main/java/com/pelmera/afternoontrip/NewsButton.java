/*
 * A clickable one-line panel in rightPanelGroupA that has the game view show the news text through
 * showNewsText.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class NewsButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	NewsButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		// The label comes from button_label_news and is set once, at construction.
		addLine(activity.getResources().getString(R.string.button_label_news));
	}
	@Override
	public void onClick() {
		activity.showNewsText();
	}
}
