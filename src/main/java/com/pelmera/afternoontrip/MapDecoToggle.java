package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MapDecoToggle extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MapDecoToggle(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		String[] showModes = activity.getResources().getStringArray(R.array.button_label_map_deco_texts);
		for (int i = 0; i < showModes.length; i++)
			addLine(showModes[i]);
		// Because nightMode is static, the starting line reflects whatever value it holds when
		// this panel is built.
		this.currentLine = WorldMapScreen.nightMode ? 0 : 1;
	}
	@Override
	public void onClick() {
		WorldMapScreen.nightMode = !WorldMapScreen.nightMode;
		this.currentLine = WorldMapScreen.nightMode ? 0 : 1;
		dirty = true;
		activity.savePurchaseFlag("MapDecoVisible", WorldMapScreen.nightMode);
		// The clock is reset only when a map view exists, but the flag and the stored value change
		// either way.
		if (activity.mapView != null)
			activity.mapView.resetClock();
	}
}
