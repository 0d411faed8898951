/*
 * A clickable one-line panel in bottomPanelGroup that toggles rightPanelGroupA, always hides
 * rightPanelGroupB, and sets the buy-more button blinking when the world map has symbols but none
 * have been found yet.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class NewMenuButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	NewMenuButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.bottomPanelGroup,
				activity.layoutX,
				0.1f,
				3f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		addLine(activity.getResources().getString(R.string.button_label_newmenuopen));
	}
	@Override
	public void onClick() {
		// With 5 symbols in total and 0 found this is true; with 5 and 2, or 0 and 0, it is false.
		// worldMap must be non-null here, because nothing checks it.
		boolean menuWithAlbums = activity.worldMap.getSymbolsTotal() > 0 && activity.worldMap.getSymbolsFound() == 0;
		activity.buyMoreButton.setBlinking(menuWithAlbums);
		activity.rightPanelGroupA.toggleVisible();
		activity.rightPanelGroupB.setVisible(false);
	}
}
