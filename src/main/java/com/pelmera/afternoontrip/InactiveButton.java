/*
 * A non-clickable text panel in the view's right panel group B, placed at the view's layout x and
 * y, that passes 2.7 times z where the other buttons pass z.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * Online group: a label, not a button, that the view fills with the progress summary.
 */
class InactiveButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	InactiveButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				false,
				null, 
				activity.rightPanelGroupB,
				activity.layoutX,
				activity.layoutY,
				y,
				2.7f * z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		// It is disabled as well as built non-clickable, so it stays a plain label.
		setEnabled(false);
	}
}
