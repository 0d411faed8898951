package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MapFilterToggle extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MapFilterToggle(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		String[] filterModes = activity.getResources().getStringArray(R.array.button_label_map_filter_texts);
		for (int i = 0; i < filterModes.length; i++)
			addLine(filterModes[i]);
		// filterKindButton must already exist when this panel is built, because its state picks the
		// starting line.
		this.currentLine = activity.filterKindButton.isVisible() ? 0 : 1;
	}
	@Override
	public void onClick() {
		// toggleVisible returns the new visibility, and that one value drives the value button,
		// the label line and the saved flag, so all three agree after every click.
		boolean filteredMap = activity.filterKindButton.toggleVisible();
		activity.filterValueButton.setVisible(filteredMap);
		this.currentLine = filteredMap ? 0 : 1;
		dirty = true;		
		activity.savePurchaseFlag("MapFilterVisible", filteredMap);
	}
}
