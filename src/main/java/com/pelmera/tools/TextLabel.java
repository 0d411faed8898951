/*
 * Turns a string into one textured quad per glyph using a Font's glyph metrics. setText calls
 * updateText, which splits the text at newlines and caches the bounds and width of each line. When
 * the text or colour has changed, it then rebuilds the mesh through layoutMesh. buildDynamicMesh
 * lays the text into a caller's mesh instead, optionally only a slice of each line. draw reveals
 * one more glyph per call until all are shown. Alignment, scale, origin and colour take effect
 * only at the next layout.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class TextLabel
{
	final Font font;
	
	private MeshCallback listener;
	private GuiMesh mesh;
	private int[] lineStarts;
	private int[] lineEnds;
	private int[] lineWidths;
	private int lineCount;
	private String text;
	
	private float posX, posY, originX, originY, originZ;
	private float scaleX, scaleY;
	/**
	 * Both alignments start null, which layoutMesh treats the same as Left and Top.
	 */
	private HorizontalAlign hAlign;
	private VerticalAlign vAlign;
	private boolean flipped;
	/**
	 * Number of vertices draw shows, six per glyph.
	 */
	private int revealCount;
	private Color color;
	/**
	 * Set by a colour change so that the next setText rebuilds even when the text is the same.
	 */
	private boolean dirty;
	
	private Logger logger = null;
	/**
	 * Base scale from the constructor; layout multiplies it with scaleX and scaleY.
	 */
	private float scale;
	
	TextLabel(Font font, Logger logger, MeshCallback listener, PhoneAbilities settings, float uniformScale)
	{
		this.font = font;
		this.listener = null;
		
		this.mesh = null;
		this.lineStarts = null;
		this.lineEnds = null;
		this.lineCount = 0;
		this.text = "";
		this.scaleX = 1.0f;
		this.scaleY = 1.0f;
		this.flipped = false;
		this.revealCount = 0;
		this.color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		this.dirty = false;
		
		this.logger = null;
		
		this.logger = logger;
		this.mesh = new GuiMesh(this.logger, settings);
		this.listener = listener;
	
		this.scale = uniformScale;
	}
	
	/*************************************************************************************************************
	 * 
	 * Main Functions
	 * 
	 */
	private float layoutMesh(GuiMesh objMesh, int startChar, int reveal)
	{
		GL10 gl = font.gl;
		float realScaleX = scaleX * scale;
		float realScaleY = scaleY * scale;
		float lineHeight = font.getLineHeight();
		float lineGap = font.getLineSpacing();
		
		float greatestX = 0.0f;
		
		for (int line = 0; line < lineCount; ++line)
		{
			
			int visible = lineEnds[line] - lineStarts[line];
			int count = reveal;
			// Limits the glyphs per line to reveal, counted from startChar. With 5 glyphs,
			// startChar 2 and reveal 9999, count is 3. If startChar is past the end of the line,
			// count is negative and the line adds nothing.
			if (startChar + reveal > visible) count = visible - startChar;
			
			// calculate vertical corner-alignment
			float offsetY = 0;
			if (vAlign == VerticalAlign.Top) offsetY = 0;
			// Center raises the block by half its height: 3 lines of height 10 with a gap of 2 at
			// scale 1 give (30 + 4) / 2 = 17.
			if (vAlign == VerticalAlign.Center)
				offsetY = (((float)lineCount * lineHeight + (float)(lineCount - 1) * lineGap) * realScaleY) / 2;
			// Bottom uses the full line pitch for every line: with the same numbers, 3 * (2 + 10)
			// = 36.
			if (vAlign == VerticalAlign.Bottom) offsetY = (float)lineCount * (lineGap + lineHeight) * realScaleY;
			
			float lineY = 0;
			// Each line steps down from offsetY, or up when flipped, by lineHeight plus the gap
			// weighted by the font's spacing factor.
			if (flipped) lineY = offsetY + (float)line * (font.lineSpacingFactor * lineGap + lineHeight) * realScaleY;
			else lineY = offsetY - (float)line * (font.lineSpacingFactor * lineGap + lineHeight) * realScaleY;
		
			float bottom = lineY - realScaleY * lineHeight;
		
			// calculate horizontal corner-alignment
			float offsetX = 0.0f;
			if (hAlign == HorizontalAlign.Left) offsetX = 0.0f;
			// Center shifts the line left by half its scaled width.
			if (hAlign == HorizontalAlign.Center) offsetX = -realScaleX * lineWidths[line] / 2.0f;
			
			float alignFactor = 1;
			int charindex = startChar;
			// Right alignment walks the line backwards from its last glyph and subtracts each
			// advance before placing it, so the line ends at the origin.
			if (hAlign == HorizontalAlign.Right)
			{
				charindex += count - 1;
				alignFactor = -1;
				offsetX = 0;
			}
		
			float x = 0.0f;
			for (int i = 0; i < count; i++)
			{
				Glyph g = font.getGlyph(gl, text.charAt(lineStarts[line] + charindex), true);
				if (alignFactor == -1) x -= (float)g.advance;
				
				float tx1 = 0.0f, ty1 = 0.0f;
				// U moves back and V forward by half a texel, 0.5/512 with textureSize 512. When
				// the shorter screen side is under 480 pixels, the shift grows by another
				// 1/textureSize, to 1.5/512 in total.
				tx1 = -0.5f / font.textureSize;
				ty1 = -tx1;
				// on low resolutions add an extra half-texel offset
				if (font.settings.getMinDimension() < 480)
				{
					tx1 += -0.5f / ((float)font.textureSize / 2.0f);
					ty1 = -tx1;
				}
				
				// pixelSnap removes the texel shift and uses each glyph's own height for its
				// bottom edge.
				if (font.pixelSnap)
				{
					tx1 = 0;
					ty1 = 0;
					
					bottom = lineY - g.height * realScaleY;
				}
				
				float right = originX + offsetX + realScaleX * (g.width + x);
				// Tracked before snapping. The method returns the widest right edge over all
				// lines, origin and offset included.
				greatestX = (right > greatestX) ? right : greatestX;
				
				// snap these values to the integer grid!
				float left = originX + offsetX + realScaleX * x;
				float top = originY + lineY;
				float bot = originY + bottom;
				float s1 = g.texU + tx1;
				float s2 = g.texU + tx1 + g.texWidth;
				float t2 = g.texV + ty1;
				float t1 = ty1 + g.texV + g.texHeight;
				
				if (font.pixelSnap)
				{
					// Casting truncates toward zero. Texture coordinates snap to whole texels, so
					// 0.1 at size 512 becomes 51/512.
					top = (int)top;
					bot = (int)bot;
					int x1 = (int)(s1 * (float)font.textureSize);
					int x2 = (int)(s2 * (float)font.textureSize);
					int y1 = (int)(t2 * (float)font.textureSize);
					int y2 = (int)(t1 * (float)font.textureSize);
					s1 = (float)x1 / (float)font.textureSize;
					s2 = (float)x2 / (float)font.textureSize;
					t2 = (float)y1 / (float)font.textureSize;
					t1 = (float)y2 / (float)font.textureSize;
					
					left = (int)left;
					right = (int)right;
				}
				
				if (flipped)
				{
					// Swapping the two V coordinates mirrors each glyph vertically.
					float swap = t1;
					t1 = t2;
					t2 = swap;
				}
				
				objMesh.addQuad(left, top, originZ, right, bot, s1, t2, s2, t1);
				objMesh.colorLastQuad(color.red, color.green, color.blue, color.alpha);
				
				charindex += alignFactor;
				// Going forward, the advance is added after placing a glyph; the backward walk
				// subtracted it before placing.
				if (alignFactor == 1) x += (float)g.advance;
			}
		}
		
		return greatestX;
	}
	
	private void rebuildMesh()
	{
		// The last mesh went to the listener, so each rebuild hands on a new one.
		if (mesh == null) mesh = new GuiMesh(logger, font.settings);
		// Capacity is one quad per character; newlines take a slot but get no quad.
		mesh.setupArray(text.length());
		layoutMesh(mesh, 0, 9999);
		mesh.createVbos();
		
		// Ownership passes to the listener. Afterwards this label holds no mesh until the next
		// rebuild, and draw() renders nothing.
		if (listener != null)
		{
			listener.onMeshReady(mesh, null);
			mesh = null;
		}
	}
	
	private boolean updateText(String newText)
	{
		boolean hasChanged = false;
		
		// A null newText fails equals and is then stored as the empty string.
		if (!text.equals(newText) || dirty) {
			if (newText == null) newText = "";
			
			hasChanged = true;
			
			text = newText;
			lineCount = 1;
			for (int i = 0; i < newText.length(); ++i) {
				
				if (newText.charAt(i) == '\n') ++lineCount;
			}
			
			// One extra slot, because the loop writes lineStarts[i + 1] after the last line; the
			// arrays only grow. For "ab\ncd": lineEnds[0] = 2 and lineStarts[1] = 3; the last
			// indexOf gives -1, and lineEnds[1] is then set to 4.
			int countLength = lineCount + 1;
			if (lineStarts == null || lineStarts.length < countLength)
			{
				lineStarts = new int[countLength];
				lineEnds = new int[countLength];
			}
			
			
			lineStarts[0] = 0;
			for (int i = 0; i < lineCount; ++ i) {
				lineEnds[i] = newText.indexOf('\n', lineStarts[i]);
				lineStarts[i + 1] = lineEnds[i] + 1;
			}
			lineEnds[lineCount - 1] = newText.length();
			
			if (lineWidths == null || lineWidths.length < lineCount) lineWidths = new int[lineCount];
			for (int i = 0; i < lineCount; ++i) {
				
				lineWidths[i] = font.getTextWidth(newText, lineStarts[i], lineEnds[i]);
			}
			
			dirty = false;
		}
		
		return hasChanged;
	}
	
	/*************************************************************************************************************
	 * 
	 * Public Interface
	 * 
	 */
	
	public float buildDynamicMesh(String newText, GuiMesh objMesh, int startChar, int numChars)
	{
		float greatestX = 0.0f;
		
		try
		{
			updateText(newText);
			// The text is updated even when objMesh is null; any exception is logged and 0 is
			// returned.
			if (objMesh == null) throw new Exception("Given Dynamic-Mesh is NULL!");
			greatestX = layoutMesh (objMesh, startChar, numChars);
		}
		catch (Exception e)
		{
			new ErrorLog("Text::setText_rebuildingDynamicMesh()", "Exception", e);
		}
		
		return greatestX;
	}
	
	public void finishReveal(){
		
		// Larger than any vertex count; draw clamps it to the full text and stops asking for
		// redraws.
		revealCount = 99999;
	}
	
	public void setUniformScale(float scale)
	{
		this.scaleX = scale;
		this.scaleY = scale;
	}
	
	public void setPosition(float posX, float posY)
	{
		this.posX = posX;
		this.posY = posY;
	}
	
	public void setOrigin(float originX, float originY, float originZ)
	{
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
	}
	
	public void setColor (float r, float g, float b, float a)
	{
		// Only a real change marks the label dirty.
		if (color.red != r || color.green != g || color.blue != b || color.alpha != a) dirty = true;
		color.red = r;
		color.green = g;
		color.blue = b;
		color.alpha = a;
	}
	
	public void setHAlign(HorizontalAlign align)
	{
		this.hAlign = align;
	}
	
	public void setVAlign(VerticalAlign align)
	{
		this.vAlign = align;
	}
	
	public void setText(String newText)
	{
		try
		{
			if (updateText(newText))
			{
				rebuildMesh();
				// Reset after the rebuild so that changed text is revealed from the start again.
				this.revealCount = 0;
			}
			
		}
		catch (Exception e)
		{
			new ErrorLog("Text::setText_rebuildingMesh()", "Exception", e);
		}
			
	}
	
	public boolean draw(GL10 gl)
	{
		boolean needsRedraw = false;
		if (mesh != null && mesh.vertices != null)
		{
			if (!font.textureBound) font.texture.bind();
			
			// Six vertices (two triangles) per character. Each call shows one more character and
			// returns true until all are shown. For "hi" (12 vertices), the calls reveal 6 and
			// then 12, each returning true, and the next call returns false.
			int l = text.length() * 2 * 3;
			if (revealCount < l)
			{
				revealCount += 2 * 3;
				needsRedraw = true;
			}
			else
			{
				revealCount = l;
				needsRedraw = false;
			}
			if (revealCount > l) revealCount = l;
			
			// Depth writes are off while the glyph quads draw, then turned back on.
			gl.glDepthMask(false);
			mesh.draw(gl, revealCount);
			gl.glDepthMask(true);
		}
		return needsRedraw;
	}
	
	public void setScale(float x, float y)
	{
		this.scaleX = x;
		this.scaleY = y;
	}
}
