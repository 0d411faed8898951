/*
 * A clickable panel in bottomPanelGroup that steps the world map to its next filter on each click,
 * relabels itself with getFilterLabel, and has filterValueButton refresh its value text.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class FilterAllButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	FilterAllButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y, float z) {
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
		replaceText("FILTER: All");
	}
	@Override
	public void onClick() {
		if (activity.worldMap != null) {
			activity.worldMap.nextFilter();
			replaceText(activity.worldMap.getFilterLabel());
			// onRelease re-reads getFilterValue, so the value shown stays in step with the new
			// filter kind; filterValueButton must exist before the first click.
			activity.filterValueButton.onRelease();
			dirty = true;
		}
	}
}
