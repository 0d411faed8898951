/*
 * A SettingsButton placed in the top panel group, with no behaviour of its own.
 */
package com.pelmera.afternoontrip;

/**
 * Back button of the news page.
 */
class StoryButton extends SettingsButton {
	StoryButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, float z, float y) {
		super(activity, activity.topPanelGroup, y, z);
	}
}
