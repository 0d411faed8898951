/*
 * A clickable one-line panel in rightPanelGroupA that ends the app by calling finish() on the
 * Android activity held by the game view.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class ExitButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	ExitButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		addLine(activity.getResources().getString(R.string.button_label_exit));
	}
	@Override
	public void onClick() {
		// The call goes through activity.activity, the Android Activity, and Android then closes
		// it.
		activity.activity.finish();
	}
}
