/*
 * A clickable panel in bottomPanelGroup that shows the world map's current filter value, starting
 * as "(Default)". Each click calls cycleFilterElement and then onRelease, which replaces the text
 * with getFilterValue.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class DefaultFilterButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	DefaultFilterButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				activity.bottomPanelGroup,
				activity.layoutX,
				activity.layoutY,
				6f * y,
				z,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		replaceText("(Default)");
	}
	@Override
	public void onClick() {
		// When worldMap is null, as it is after ResetLevelsButton clears it, the click does
		// nothing.
		if (activity.worldMap != null) {
			activity.worldMap.cycleFilterElement();
			onRelease();
			dirty = true;
		}
	}
	@Override
	public void onRelease() {
		// FilterAllButton also calls this after changing the filter kind, so the value shown
		// follows the new filter.
		replaceText(activity.worldMap.getFilterValue());
	}
}
