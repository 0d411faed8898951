/*
 * Draws a level's heads-up display into a GuiMesh each frame, reusing one TextLabel for every text
 * by moving its origin and changing its colour between calls. pickMedal is called once the level
 * is solved; it fixes the medal and the result line that draw shows while solved is true.
 * startScoreFlash tints the time red until the flash has run down by frame time.
 */
package com.pelmera.afternoontrip;

import android.content.Context;

import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.HorizontalAlign;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.TextLabel;
import com.pelmera.tools.VerticalAlign;

/**
 * The HUD of a level, in screen-centred coordinates with y upwards: the play time and the progress
 * at the bottom left, the menu corner at the bottom right (where GameLevel.onTouch takes the
 * pause tap) and, once solved, the medal that pickMedal chose.
 */
public class LevelGui
{
	final GameLevel level;
	private final TextLabel label;
	private final MapLevel config;
	private final float screenWidth;
	private final float screenHeight;
	/**
	 * This is the divisor of the progress percentage. It starts at 1, so draw can run before
	 * setTotalSymbols is called.
	 */
	private int totalSymbols = 1;
	private float scoreFlash = 0;
	private String resultText = "";

	LevelGui(GameLevel level, TextLabel label, MapLevel config, float screenWidth, float screenHeight)
	{
		this.level = level;
		this.label = label;
		this.config = config;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		label.setUniformScale(1);
		label.setHAlign(HorizontalAlign.Left);
		label.setVAlign(VerticalAlign.Bottom);
	}

	void setTotalSymbols(int total)
	{
		totalSymbols = total;
	}

	int getTotalSymbols()
	{
		return totalSymbols;
	}

	/** A penalty was added: the time shows red for a second. */
	void startScoreFlash()
	{
		scoreFlash = 1.0f;
	}

	/**
	 * Medal for the time: 0 too slow, 1 bronze (within target3max seconds), 2 silver (target2max),
	 * 3 gold (target1max), 4 gold that beats the own best time of a level done before.
	 */
	int pickMedal(Context context, float elapsed, int moves, int mistakes)
	{
		int medal = 0;
		// The targets are checked from the tightest down. So 55 seconds with a target1max of 60
		// gives 3, or 4 when the level was done before with a best time of 58.
		if (elapsed <= config.target1max) medal = (config.levelDone && elapsed < config.bestTime) ? 4 : 3;
		else if (elapsed <= config.target2max) medal = 2;
		else if (elapsed <= config.target3max) medal = 1;
		// The name is read at index medal + 1, so medal 0 uses the array's second entry.
		resultText = context.getResources().getStringArray(R.array.medal_name)[medal + 1] + " - "
				+ MiscUtils.formatTime((int) elapsed, true) + " min, hints: " + moves + ", mistakes: " + mistakes;
		return medal;
	}

	/** Adds the HUD to the mesh; scroll moves the medal text along with the panorama. */
	void draw(GuiMesh mesh, float frameTime, float elapsed, float progress, boolean solved, float scroll)
	{
		float left = -0.48f * screenWidth;
		float bottom = -0.48f * screenHeight;

		// menu corner
		mesh.addQuad(0.375f * screenWidth, -0.4f * screenHeight, 0.9f, 0.5f * screenWidth, -0.5f * screenHeight,
				0.9902344f, 0.9003906f, 0.9902344f, 0.9003906f);
		mesh.colorLastQuad(0, 0, 0, 0.5f);
		// White is set here for the menu text and carries over to the status line, unless the
		// flash turns it red.
		label.setColor(1, 1, 1, 1);
		label.setOrigin(0.39f * screenWidth, bottom, 0.95f);
		label.buildDynamicMesh("Menu", mesh, 0, 9999);

		// This is float division, so a progress of 12 out of 48 shows 25%.
		String status = MiscUtils.formatTime((int) elapsed, true) + "   " + (int) (100 * progress / totalSymbols) + "%";
		if (scoreFlash > 0) {
			// The flash counts down by frame time from 1.0, so the red lasts about one second of
			// frames.
			scoreFlash -= frameTime;
			label.setColor(1, 0.2f, 0.2f, 1);
		}
		label.setOrigin(left, bottom, 0.95f);
		label.buildDynamicMesh(status, mesh, 0, 9999);

		if (solved) {
			label.setColor(1, 0.85f, 0.2f, 1);
			label.setOrigin(left + scroll, bottom + 0.1f * screenHeight, 0.95f);
			label.buildDynamicMesh(resultText, mesh, 0, 9999);
		}
	}
}
