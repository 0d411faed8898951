/*
 * A clickable one-line panel in rightPanelGroupA whose click hands control to the game view's
 * updatePurchaseButtons.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class BuyMoreButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	BuyMoreButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		// The panel holds only the button_label_buymore text, so it keeps no state that changes
		// between clicks.
		addLine(activity.getResources().getString(R.string.button_label_buymore));
	}
	@Override
	public void onClick() {
		activity.updatePurchaseButtons();
	}
}
