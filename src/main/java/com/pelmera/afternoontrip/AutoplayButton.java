/*
 * Start-menu text button labelled with the level-autoplay string; clicking it starts autoplay on
 * the game view's level view and then hides the start menu.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class AutoplayButton extends TextPanel
{
	final AfternoonTripGameView activity;
	
	AutoplayButton(AfternoonTripGameView activity, float x, float y)
	{
		super(AfternoonTripGameView.logger, activity.settings, AfternoonTripGameView.guiTextureId, activity.fontRenderer, true, null, activity.startMenuGroup, activity.layoutX, activity.layoutY, x, y, 10.95f, 0.6f, true);
		this.activity = activity;
		this.addLine(activity.getResources().getString(R.string.button_label_level_autoplay));
	}
	
	@Override
	public void onClick()
	{
		activity.levelView.startAutoplay();
		activity.hideStartMenu();
	}
}
