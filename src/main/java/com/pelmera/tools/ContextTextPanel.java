/*
 * Shrinks a TextPanel's label after normal construction, so long texts fit while still following
 * the user's font size setting.
 */
package com.pelmera.tools;

import android.content.Context;

/**
 * TextPanel for long texts: its letters are textReduction smaller than a button's, scaled further
 * by the font size the user chose in the device settings.
 */
public class ContextTextPanel extends TextPanel
{
	public ContextTextPanel(Context context, Logger logger, PhoneAbilities settings, float textureSize, float textReduction,
			Font font, boolean centered, MeshCallback listener, GuiBase parent,
			float offsetLeft, float offsetBottom, float width, float height, float depth, float alpha, boolean setDefaultColor)
	{
		super(logger, settings, textureSize, font, centered, listener, parent, offsetLeft, offsetBottom, width, height, depth, alpha, setDefaultColor);
		// Example: a text scale of 1, a reduction of 0.25 and a device font scale of 1.15 give
		// 0.75 × 1.15 = 0.8625.
		textLabel.setUniformScale(parent.getTextScale() * (1.0f - textReduction) * context.getResources().getConfiguration().fontScale);
	}
}
