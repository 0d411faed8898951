/*
 * A text button inside the mode-select group whose click ends the intro. It hides that whole group
 * and, once a level view exists, lets the level draw its HUD.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

/**
 * Closes the level's intro dialog and shows the HUD, as a tap on its help text does.
 */
class StartLevelButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	StartLevelButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float dialogWidth, float gap, float button) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.modeSelectGroup,
				activity.layoutX,
				activity.layoutY,
				dialogWidth - 0.6f * gap,
				button,
				10.95f,
				0.6f, 
				true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_start_level));
	}
	@Override
	public void onClick() {
		// Hiding the parent group also hides this button, so one click dismisses the dialog.
		activity.modeSelectGroup.setVisible(false);
		if (activity.levelView != null)
			activity.levelView.showHud = true;
	}
}
