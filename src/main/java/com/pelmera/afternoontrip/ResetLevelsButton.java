/*
 * A clickable three-line panel in lowerPanelGroup that resets all level progress only on the third
 * press. It counts presses in the game view's shared resetPressCount; on that press it calls
 * resetProgress, drops the world map, plays a reset sound and sets the count back to zero.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class ResetLevelsButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	ResetLevelsButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.lowerPanelGroup, 
				activity.layoutX,
				activity.layoutY,
				y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		setCharsPerLine(60);
		// The three labels match the three presses the reset needs.
		addLine(activity.getResources().getString(R.string.button_label_reset_levels));
		addLine(activity.getResources().getString(R.string.button_label_reset_confirm));
		addLine(activity.getResources().getString(R.string.button_label_reset_confirm2));
	}
	@Override
	public void onClick() {
		// third press confirms the reset
		activity.resetPressCount++;
		// The count goes to 1, then 2 with no effect, and on 3 the reset runs; because the counter
		// lives on the game view, it persists between clicks and is zeroed only here.
		if (activity.resetPressCount == 3) {
			// resetProgress must run before worldMap is cleared. Afterwards worldMap is null, which
			// the filter buttons check for before use.
			activity.worldMap.resetProgress(activity.activity);
			activity.worldMap = null;
			activity.soundManager.playSound(activity.getResources().getString(R.string.sound_map_reset_all));
			activity.resetPressCount = 0;
		}
	}
}
