/*
 * A text panel for the news page, built as a ContextTextPanel on the view's top panel group and
 * placed from the view's screen height and the y and z passed in.
 */
package com.pelmera.afternoontrip;

/**
 * The text panel of the news page, which shows the news, the rules or the end of the game; its
 * text appears letter by letter.
 */
class AnimatedButton extends com.pelmera.tools.ContextTextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	AnimatedButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(activity.activity,
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				0.2f,
				activity.fontRenderer,
				false,
				null, 
				activity.topPanelGroup,
				0.1f,
				0.1f * y,
				z * 0.998f,
				0.62f * activity.screenHeight,
				0.95f,
				0.6f, 
				false);
		this.activity = activity;			
		setCharsPerLine(70);
	}
}
