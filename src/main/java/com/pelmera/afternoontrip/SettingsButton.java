/*
 * A clickable back button, labelled from a string resource, that closes the side menu when
 * clicked. The short constructor puts it on the lower panel group. The other constructor takes the
 * page, which MapDecoToggleHolder uses for the left panel group.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.GuiBase;
import com.pelmera.tools.TextPanel;

/**
 * Back button at the top of a page (here the settings page): returns to the map page.
 */
class SettingsButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	SettingsButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		this(activity, activity.lowerPanelGroup, y, z);
	}
	SettingsButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, GuiBase page, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				page,
				activity.layoutX,
				activity.screenHeight - 1.1f * z,
				3f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		addLine(activity.getResources().getString(R.string.button_label_back_to_map));
	}
	@Override
	public void onClick() {
		activity.closeSideMenu();
	}
}
