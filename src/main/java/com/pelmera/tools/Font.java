/*
 * A glyph is made the first time its character is asked for: it is measured with the Paint, given
 * the next free cell in the atlas rows, drawn there and cached by character. Cells fill each row
 * left to right with one pixel between them and wrap to a new row of lineHeight texels when the
 * texture width runs out. Once the rows are used up, unknown characters fall back to the space
 * glyph. reloadTexture redraws every cached character after the GL context is lost.
 */
package com.pelmera.tools;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Glyphs of a font asset, drawn with Android's Paint and Canvas into rows of the gui texture
 * (from atlasTop down, at most atlasRows rows) and laid out by TextLabel. Glyphs are drawn onto
 * the texture bound at the time, which is the gui texture whenever text is built.
 */
public class Font
{
	GL10 gl;
	PhoneAbilities settings;
	Texture texture;
	int textureSize;
	boolean textureBound = false;
	boolean pixelSnap;
	float lineSpacingFactor = 1.0f;

	private final TextureManager textures;
	private final Paint paint = new Paint();
	private final int lineHeight;
	private final int ascent;
	private final int atlasTop;
	private final int atlasRows;
	private int nextX = 0;
	private int nextRow = 0;
	private final HashMap<Character, Glyph> glyphs = new HashMap<Character, Glyph>();

	public Font(PhoneAbilities settings, TextureManager textures, int textureSize, GL10 gl, AssetManager assets, String file,
			int size, int lineHeight, FontStyle style, Texture texture, int pixelSnap, int atlasRows, int atlasTop)
	{
		this.settings = settings;
		this.textures = textures;
		this.textureSize = textureSize;
		this.gl = gl;
		this.texture = texture;
		this.pixelSnap = pixelSnap != 0;
		this.atlasRows = atlasRows;
		this.atlasTop = atlasTop;
		paint.setTypeface(Typeface.create(Typeface.createFromAsset(assets, file), style.ordinal()));
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setColor(android.graphics.Color.WHITE);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Android reports ascent as a negative number; negated, it is the baseline's distance from
		// the top of the cell, used when drawing.
		this.ascent = -metrics.ascent;
		// Cells are never shorter than the font's own ascent-to-descent height.
		this.lineHeight = Math.max(lineHeight, metrics.descent - metrics.ascent);
	}

	public TextLabel createLabel(Logger logger, MeshCallback listener, PhoneAbilities settings)
	{
		return new TextLabel(this, logger, listener, settings, 1.0f);
	}

	public void precreateGlyphs(GL10 gl, String characters)
	{
		for (int i = 0; i < characters.length(); i++) getGlyph(gl, characters.charAt(i), true);
	}

	/** The glyph of c; a missing one is drawn into the texture when create is set, else a space stands in. */
	public Glyph getGlyph(GL10 gl, char c, boolean create)
	{
		Glyph glyph = glyphs.get(c);
		if (glyph == null) {
			// Without create, any missing character other than the space is shown as a space, and
			// a missing space is still created.
			if (!create && c != ' ') return getGlyph(gl, ' ', true);
			glyph = new Glyph();
			glyph.advance = (int) Math.ceil(paint.measureText(String.valueOf(c)));
			glyph.width = glyph.advance;
			glyph.height = lineHeight;
			// Example: with a texture of 512, nextX at 500 and a 20-pixel glyph, 520 > 512, so the
			// glyph starts the next row at x 0.
			if (nextX + glyph.width > textureSize) {
				nextX = 0;
				nextRow++;
			}
			if (nextRow >= atlasRows) return c == ' ' ? glyph : getGlyph(gl, ' ', true);
			// Example: atlasTop 256, lineHeight 24 and row 2 give y 304 and texV 304/512 ≈ 0.59.
			int y = atlasTop + nextRow * lineHeight;
			glyph.texU = nextX / (float) textureSize;
			glyph.texV = y / (float) textureSize;
			glyph.texWidth = glyph.width / (float) textureSize;
			glyph.texHeight = lineHeight / (float) textureSize;
			drawGlyph(gl, c, nextX, y, glyph.width);
			nextX += glyph.width + 1;
			glyphs.put(c, glyph);
		}
		return glyph;
	}

	private void drawGlyph(GL10 gl, char c, int x, int y, int width)
	{
		// Zero-width glyphs get a cell but no drawing, because a bitmap cannot be zero pixels
		// wide.
		if (width <= 0) return;
		Bitmap bitmap = Bitmap.createBitmap(width, lineHeight, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(String.valueOf(c), 0, ascent, paint);
		textures.drawOnMipMaps(gl, settings, bitmap, x, y);
		// Frees the bitmap's pixel memory at once, since one bitmap is made per glyph.
		bitmap.recycle();
	}

	/** After a new GL context: the texture was loaded again, so every glyph is drawn into it again. */
	public void reloadTexture(GL10 gl, Texture texture)
	{
		this.gl = gl;
		this.texture = texture;
		String characters = "";
		// The characters are collected before clearing, so the same set is recreated in the fresh
		// texture starting from the first cell.
		for (Character c : glyphs.keySet()) characters += c;
		glyphs.clear();
		nextX = 0;
		nextRow = 0;
		precreateGlyphs(gl, characters);
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	/** Extra room between two lines. */
	public int getLineSpacing()
	{
		return lineHeight / 8;
	}

	public int getTextWidth(String text, int start, int end)
	{
		int width = 0;
		for (int i = start; i < end; i++) width += getGlyph(gl, text.charAt(i), true).advance;
		return width;
	}
}
