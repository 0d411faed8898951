/*
 * A clickable one-line panel in rightPanelGroupB that hides the side buttons by calling the game
 * view's hideSideButtons.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class ScrollHideButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	ScrollHideButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		// The panel sits in rightPanelGroupB, which NewMenuButton hides each time it toggles
		// rightPanelGroupA.
		addLine(activity.getResources().getString(R.string.button_label_scroll_hide));
	}
	@Override
	public void onClick() {
		activity.hideSideButtons();
	}
}
