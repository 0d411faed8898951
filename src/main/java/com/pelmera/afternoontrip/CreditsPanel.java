/*
 * A non-clickable multi-line credits panel. It fills the placeholders in credits_texts with three
 * pieces of the panorama info string read by MapLevelSet.readPanoramaInfos, then adds every text
 * as a line.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class CreditsPanel extends TextPanel {
	final com.pelmera.afternoontrip.AfternoonTripGameView activity;
	CreditsPanel(com.pelmera.afternoontrip.AfternoonTripGameView activity, float y) {
		super(
				com.pelmera.afternoontrip.AfternoonTripGameView.logger, 
				activity.settings, 
				activity.guiTextureId,
				activity.fontRenderer,
				false, 
				null, 
				activity.lowestPanelGroup, 
				activity.layoutX,
				activity.layoutY,
				activity.screenWidth * 0.9f,
				7 * y,
				0.95f,
				0.6f, 
				true);
		this.activity = activity;
		setCharsPerLine(61);
		String[] texts = activity.getResources().getStringArray(R.array.credits_texts);
		String pans = MapLevelSet.readPanoramaInfos(activity.activity, com.pelmera.afternoontrip.AfternoonTripGameView.levelMapPath);
		// The info string is cut into three parts at the first comma found after one third and
		// after two thirds of its length; for a length of 90, the searches start at index 30 and
		// index 60.
		int nextComma = pans.indexOf(',', pans.length() / 3);
		int nextNextComma = pans.indexOf(',', pans.length() * 2 / 3);
		// texts needs at least four entries, since indices 1 to 3 are rewritten, and
		// String.replace swaps every "$pan$" in each of those entries.
		texts[1] = texts[1].replace("$pan$", pans.substring(0, nextComma));
		// The + 2 skips the comma and the character right after it before the next part begins.
		texts[2] = texts[2].replace("$pan$", pans.substring(nextComma + 2, nextNextComma));
		texts[3] = texts[3].replace("$pan$", pans.substring(nextNextComma + 2));
		for (int i = 0; i < texts.length; i++)
			addLine(texts[i]);
	}
	@Override
	public void onClick() {}
}
