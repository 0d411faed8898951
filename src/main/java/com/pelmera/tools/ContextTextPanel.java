package com.pelmera.tools;

import android.content.Context;

/**
 * TextPanel for long texts: its letters are textReduction smaller than a button's, scaled further
 * by the font size the user chose in the device settings.
 */
public class ContextTextPanel extends TextPanel
{
	public ContextTextPanel(Context context, Logger logger, PhoneAbilities settings, float textureSize, float textReduction,
			Font font, boolean alignTopLeft, MeshCallback listener, GuiBase parent,
			float left, float top, float width, float height, float depth, float stride, boolean additiveTransparency)
	{
		super(logger, settings, textureSize, font, alignTopLeft, listener, parent, left, top, width, height, depth, stride, additiveTransparency);
		textLabel.setUniformScale(parent.getTextScale() * (1.0f - textReduction) * context.getResources().getConfiguration().fontScale);
	}
}
