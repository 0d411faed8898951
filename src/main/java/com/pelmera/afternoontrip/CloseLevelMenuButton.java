/*
 * A clickable one-line panel in startMenuGroup that closes the start menu by calling the game
 * view's hideStartMenu.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class CloseLevelMenuButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	/**
	 * The parameter named z fills the coordinate slot where sibling buttons pass y, and y fills
	 * the z slot, so callers must pass the values in that positional order.
	 */
	CloseLevelMenuButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float z, float y) {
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
		addLine(activity.getResources().getString(R.string.button_label_level_close_menu));
	}
	@Override
	public void onClick() {
		activity.hideStartMenu();		
	}
}
