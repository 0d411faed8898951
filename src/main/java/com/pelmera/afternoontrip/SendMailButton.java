/*
 * A clickable text panel placed on whichever page is passed in, which starts an email through
 * MiscUtils.sendEmail.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.GuiBase;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.TextPanel;

/**
 * At the top left of a page: opens a mail to the developer.
 */
class SendMailButton extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	SendMailButton(com.pelmera.afternoontrip.AfternoonTripGameView activity, GuiBase page, float x, float y, float z) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				true, // clickable
				null, 
				page,
				x,
				activity.screenHeight - 1.1f * y,
				4.5f * z,
				y,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;		
		addLine(activity.getResources().getString(R.string.button_label_send_mail));
	}
	@Override
	public void onClick() {
		// Every text comes from string resources, and the button label is reused. The last
		// argument is empty.
		MiscUtils.sendEmail(activity.activity, activity.getResources().getString(R.string.button_label_send_mail),
				activity.getResources().getString(R.string.developer_mail), activity.getResources().getString(R.string.app_name), "");
	}
}
