/*
 * A non-clickable ContextTextPanel in leftPanelGroup, built from the game view's shared renderer
 * and settings, that wraps at 70 characters and adds no behavior of its own.
 */
package com.pelmera.afternoontrip;

class InfoPanel extends com.pelmera.tools.ContextTextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	/**
	 * Unlike the TextPanel-based buttons, it takes the Android activity as its first constructor
	 * argument.
	 */
	InfoPanel(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(activity.activity,
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				0.2f,
				activity.fontRenderer,
				false,
				null, 
				activity.leftPanelGroup,
				0.1f,
				0,
				y * 0.998f,
				z,
				0.95f,
				0.6f, 
				false);
		this.activity = activity;			
		setCharsPerLine(70);
	}
}
