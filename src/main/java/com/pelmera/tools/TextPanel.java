/*
 * Panel that shows a list of text lines one at a time through a TextLabel. addLine, appendText and
 * replaceText wrap incoming text to charsPerLine, and they set dirty so that the next draw pushes
 * the current line into the label. A tap that both starts and ends on the panel, without a child
 * handling it, moves to the next line, wrapping to the first, and calls onClick. A translucent
 * highlight quad appears while the panel is pressed or during the lit half of a blink cycle.
 */
package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class TextPanel extends GuiGroup
{
	protected Logger logger = null;
	protected GuiMesh highlightMesh = null;
	protected Font font = null;
	protected TextLabel textLabel = null;		
	protected boolean touchHit = false;
	protected Vector lines = new Vector();
	
	/**
	 * The line last pushed toward the label; when it differs from currentLine, a refresh is
	 * triggered.
	 */
	public int lastLine = -1;
	public int currentLine = -1;
	public boolean dirty = false;
	
	protected int charsPerLine = 30;
	/**
	 * -1 disables blinking; otherwise it counts frames modulo blinkPeriod.
	 */
	protected int blinkTimer = -1;
	protected int blinkPeriod = 60;
	
	/**
	 * When false, each new line appears at once instead of being revealed glyph by glyph.
	 */
	protected boolean autoScroll = true;
	
	float guiTextureSize = 512.0f;
	
	public void onClick()
	{
		// hook for derived classes, called when the panel is tapped
	}
	
	// characters per line used when wrapping added text
	public void setCharsPerLine(int count)
	{
		this.charsPerLine = count;
	}
	
	private boolean wrapLine ()
	{
		boolean wrapped = false;
		
		// Moving past the last line wraps to the first: with 3 lines, index 3 becomes 0 and true
		// is returned.
		if (currentLine >= lines.size())
		{
			currentLine = 0;
			wrapped = true;
		}
		
		if (currentLine != lastLine)
		{
			dirty = true;
			lastLine = currentLine;
			this.markDirty();
		}
		
		return wrapped;
	}
	public void setText(String text)
	{
		this.replaceText(text);
	}
	
	private boolean tickBlink()
	{
		if (blinkTimer >= 0)
			blinkTimer = (blinkTimer + 1) % blinkPeriod;
		
		// Lit while the counter is above half the period: with a period of 60, the counts 31 to
		// 59, which is 29 of 60 frames. A disabled timer of -1 is never lit.
		return blinkTimer > blinkPeriod / 2;
	}
	
	public TextPanel(Logger logger, PhoneAbilities settings, float textureSize,
			 Font font, boolean centered,
			 MeshCallback listener,
			 GuiBase parent,
			 float offsetLeft, float offsetBottom,
			 float width, float height,
			 float depth, float alpha,
			 boolean setDefaultColor)
	{
		// listener must be a GuiMeshBatch and parent must be non-null; the label takes the
		// parent's text scale and colour.
		super(logger, settings, textureSize, (GuiMeshBatch) listener, parent, offsetLeft, offsetBottom, width, height, depth, alpha, setDefaultColor);
		
		this.guiTextureSize = textureSize;
		this.highlightMesh = new GuiMesh(logger, settings);
		this.font = font;
		
		textLabel = font.createLabel(logger, this.batch, settings);
		
		textLabel.setPosition(width, height);
		textLabel.setUniformScale(parent.getTextScale());
		
		textLabel.setColor (parent.getColor().red, parent.getColor().green, parent.getColor().blue, parent.getColor().alpha);
		
		/* TEXTLABEL LAYING OUT */
		float inset = 0.25f;
		// Text sits 0.2 in front of the panel's depth and the highlight 0.1 in front, between the
		// panel and the text.
		float z = this.depth + 0.2f;
		float offsetX = this.left + width / 2.0f;
		float offsetY = bottom + height / 2.0f;
		
		// When centered is false the label is anchored at the top-left corner; when true it is
		// centred on the panel.
		if (!centered)
		{
			// Panels at most 40 wide inset the text 0.25 from the top-left; wider ones inset it
			// 8.75 in x and 1.25 in y.
			if ((this.right - this.left) <= 10.0f * 4)
				textLabel.setOrigin(this.left + inset, this.top - inset, z);
			else
				textLabel.setOrigin(this.left + 10.0f * 3.5f * inset, this.top - inset * 5, z);
			textLabel.setHAlign(HorizontalAlign.Left);
			textLabel.setVAlign(VerticalAlign.Top);
		}
		else
		{
			textLabel.setOrigin(offsetX, offsetY, z);
			textLabel.setHAlign(HorizontalAlign.Center);
			textLabel.setVAlign(VerticalAlign.Center);
		}
		
		{
			// set correct texture coords
			highlightMesh.setupArray(1);
			 
			// With a 512 texture, recip is 16/512 = 0.03125, so the quad samples only the last 16
			// texels at the texture's edge.
			float recip = 16.0f / guiTextureSize;
		
			highlightMesh.addQuad(  // one quad with a clipped texture area
					this.left, bottom, 0.1f + depth,
					right, this.top, 1.0f - recip,
					1.0f - recip, 1.0f, 1.0f - recip/2.0f
			);
			
			// flat coloring
			Color color = new Color(1.0f, 0.8f, 0.0f, 0.35f);
			
			// add the color to the vertex
			highlightMesh.setCornerColors(color, color, color, color);
			highlightMesh.createVbos();
		}
		this.logger = logger;
	}
	
	public boolean touchTest (float px, float py)
	{
		touchHit = super.touchTest(px, py);
		
		// Runs only when no child claimed the touch. px and py are fractions along the stored ray:
		// a ray with x from 0 to 100 and px 0.25 gives 25. The hit is kept for touchUp.
		if (!touchHit && enabled && hovered)
		{
			float absX = this.rayStartX + (this.rayEndX - this.rayStartX) * px;
			float absY = this.rayStartY + (this.rayEndY - this.rayStartY) * py;
			
			if (absX >= left && absX <= right && absY >= bottom && absY <= top)
			{
				touchHit = true;
				this.markDirty();
			}
		}
		
		return touchHit;
	}
	
	public boolean draw(GL10 gl)
	{
		if (!hovered) return needsRedraw = false;
		
		needsRedraw = super.draw(gl);
		
		if (this.touchHit || tickBlink()) highlightMesh.draw(gl);
		
		if (lines.size() > 0)
    	{
        	// The label is refreshed only when the line changed or text was appended.
        	if (dirty)
        	{
        		textLabel.setText((String) lines.elementAt(currentLine));
        		// Comes after setText, which restarts the reveal, so the whole line shows at once.
        		if (!autoScroll) textLabel.finishReveal();
        		dirty = false;
        	}
        	
        	needsRedraw = textLabel.draw(gl) || needsRedraw;
    	}
		
		return needsRedraw;
		
	}
	
	public void onRelease() { /* dummy */ }
	
	public void replaceText(String text)
	{
		clearLines();
		addLine (text);
	}
	
	public boolean touchUp (float px, float py)
	{ 
		boolean childButton = super.touchUp(px, py);
		
		// The preview is built only when level 1 logging is on, and it takes at most the first 20
		// characters of the first line.
		if (logger.isLogging(1))
		{
			String message = "NOTEXT " + left + ", " + right + ", " + bottom + ", " + top;
			if (lines.size() > 0)
			{
				message = (String)lines.elementAt(0);
				message = message.substring(0, (message.length() < 20) ? message.length() : 20);
			}
			logger.log(3, "touchup: " + message + " - super (children):" + childButton);
		}
		
		// Fires only if the press also began on this panel and no child handled it: it advances
		// the line, then calls onClick. touchHit is cleared in every case.
		if (touchHit && !childButton && enabled && hovered)
		{
			float absX = this.rayStartX + (this.rayEndX - this.rayStartX) * px;
			float absY = this.rayStartY + (this.rayEndY - this.rayStartY) * py;
			
			logger.log(3, "touchup - checking...");
			if (absX >= left && absX <= right && absY >= bottom && absY <= top)
			{
				logger.log(2, "touched up!");
				this.markDirty();
				
				nextLine();
				onClick();
				
				childButton = true;
			}
		}
		
		touchHit = false;
		
		return childButton;
	}
	
	public void appendText (String message)
	{
		// Appends to the shown line when there is one and otherwise starts a new line; only the
		// appended part is wrapped.
		if (currentLine >= 0 && currentLine < lines.size())
		{
			// wrap message for charsPerLine
			message = MiscUtils.wrapText(message, this.charsPerLine);
			
			String lineText = (String)lines.elementAt(currentLine);
			lineText = lineText.concat(message);
			lines.set (currentLine, lineText);
			
			this.dirty = true;
			this.markDirty();
		}
		else
		{
			addLine (message);
		}
	}
	
	public void addLine(String message)
	{
		// wrap message for charsPerLine
		message = MiscUtils.wrapText(message, this.charsPerLine);
		lines.add(message);
		
		// The first line added to an empty panel becomes current and is marked for display.
		if (currentLine == -1) this.nextLine();
	}
	
	public void setBlinking (boolean blink)
	{
		// Starting at half the period makes the first tick lit.
		if (blink)
			blinkTimer = blinkPeriod / 2;
		else
			blinkTimer = -1;
	}
	
	public void destroy()
	{
		this.highlightMesh.release();
		
		super.destroy();
	}
	
	public void clearLines()
	{
		// Does not mark the panel dirty itself; a following addLine does, because currentLine 0
		// then differs from lastLine -1.
		lines.clear();
		lastLine = -1;
		currentLine = -1;
	}
	
	public int lastLineIndex ()
	{
		// Returns -1 when there are no lines.
		return lines.size() - 1;
	}
	
	public boolean nextLine ()
	{
		++currentLine;
		
		return wrapLine();
	}
}
