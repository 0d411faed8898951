/*
 * Created by Font.getGlyph, which caches one per character.
 */
package com.pelmera.tools;

/**
 * One character drawn into the font texture: its cell there (texture coordinates) and its size
 * and advance in pixels.
 */
public class Glyph
{
	public float texU, texV, texWidth, texHeight;
	public int width, height, advance;
}
