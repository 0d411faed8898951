package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MapRenderToggle extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	MapRenderToggle(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		String[] colorModes = activity.getResources().getStringArray(R.array.button_label_map_render_texts);
		for (int i = 0; i < colorModes.length; i++)
			addLine(colorModes[i]);
		// The label shows whatever value showTiles holds at the moment this panel is built.
		this.currentLine = WorldMapScreen.showTiles ? 0 : 1;
	}
	@Override
	public void onClick() {
		WorldMapScreen.showTiles = !WorldMapScreen.showTiles;
		this.currentLine = WorldMapScreen.showTiles ? 0 : 1;
		dirty = true;
		activity.savePurchaseFlag("MapRender", WorldMapScreen.showTiles);
		if (activity.mapView != null)
			activity.mapView.resetClock();
	}
}
