package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class AutoShowScoresToggle extends TextPanel {
	/**
	 * The game view supplies the renderer, panel groups, layout values and resources, and holds
	 * the flag this panel reads and writes.
	 */
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	AutoShowScoresToggle(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		String[] texts = activity.getResources().getStringArray(R.array.button_label_autoshow_submitscores);
		for (int i = 0; i < texts.length; i++)
			addLine(texts[i]);
		// The starting line mirrors the flag as it stands at construction, so the label matches
		// the stored setting before any click.
		this.currentLine = activity.autoSubmitScores ? 0 : 1;
	}
	@Override
	public void onClick() {
		activity.autoSubmitScores = !activity.autoSubmitScores;
		currentLine = activity.autoSubmitScores ? 0 : 1;
		// dirty is set after the shown line changes so the new label is drawn.
		dirty = true;
		activity.savePurchaseFlag("AutoShowSubmitScores", activity.autoSubmitScores);
	}
}
