/*
 * A clickable one-line panel in bottomPanelGroup, hidden when built, whose click starts the level
 * selected on the world map through chooseSelectedLevel.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class PlaySelectedLevelButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	PlaySelectedLevelButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.bottomPanelGroup, 
				1f * y,
				0.1f,
				5.75f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		addLine(activity.getResources().getString(R.string.button_label_play_selected_level));
		// The panel is built hidden, so it shows only after other code makes it visible.
		setVisible(false);
	}
	@Override
	public void onClick() {
		activity.worldMap.chooseSelectedLevel();		
	}
}
