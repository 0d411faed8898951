/*
 * A SettingsButton on the left panel group. Its constructor takes z before y and passes them on as
 * y, z.
 */
package com.pelmera.afternoontrip;

/**
 * Back button of the purchase page.
 */
class MapDecoToggleHolder extends SettingsButton {
	MapDecoToggleHolder(com.pelmera.afternoontrip.AfternoonTripGameView activity, float z, float y) {
		super(activity, activity.leftPanelGroup, y, z);
	}
}
