/*
 * Node of a GUI tree in which each node passes hover, touch, draw and destroy calls on to its
 * children. updateHover must run first, because it stores the pointer ray and sets the hovered
 * flag that gates touch and draw. touchTest and touchUp go through children from last to first and
 * stop at the first one that handles the event. draw ORs together the children's requests for
 * another frame. markDirty flags this node and every ancestor.
 */
package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GuiBase
{
	float left = 0.0f, right = 0.0f, bottom = 0.0f, top = 0.0f;
	
	/**
	 * The last ray given to updateHover; subclasses map normalized touch points along it.
	 */
	float rayStartX = 0.0f;
	float rayStartY = 0.0f;
	float rayEndX = 0.0f;
	float rayEndY = 0.0f;

	boolean hovered = false;
	boolean alwaysTouchable = false;
	
	boolean visible = true;
	boolean enabled = true;
	
	public boolean needsRedraw = true;
	
	Vector children = new Vector();
	GuiBase parent = null;
	
	protected float textScale = 0.017f;
	protected Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	
	public void setTextScale (float textScale) { this.textScale = textScale; }
	public void setColor (float r, float g, float b)
	{
		this.color.red = r;
		this.color.green = g;
		this.color.blue = b;
	}
	
	public void addChild (GuiBase child) throws Exception
	{ 
		if (child == null) throw new Exception("GuiBase::addChild() can't add NULL pointer!");
		else children.add(child);
	}
	
	public void setAlwaysTouchable(boolean setVal) { this.alwaysTouchable = setVal; }
	
	public boolean touchTest (float px, float py)
	{
		boolean touchHit = false;
		
		// Only hovered, enabled nodes take touches. Later children are tried first, and the first
		// hit ends the search.
		if (!hovered) return touchHit;
		if (!enabled) return touchHit;
		
		for (int i = children.size() - 1; i >= 0; -- i) {
			
			touchHit = ((GuiBase) children.elementAt(i)).touchTest (px, py);
			if (touchHit) return touchHit;
		}
		
		return touchHit;
	}
	
	public boolean updateHover(float x0, float y0, float x1, float y1)
	{
		rayStartX = x0;
		rayStartY = y0;
		rayEndX = x1;
		rayEndY = y1;

		if (!visible) { hovered = false; return hovered; }
		
		// || binds looser than &&, so alwaysTouchable alone is enough; otherwise the ray's x and y
		// spans must both overlap the rectangle (left 0, right 10 against x0 5, x1 20 overlaps).
		// Children are updated only when this node is hovered.
		if (alwaysTouchable || (left <= x1 && right >= x0) && (bottom <= y1 && top >= y0)) {
			
			hovered = true;
        	
        	int size = children.size();
        	for (int i = 0; i < size; ++i)
        	{
        		((GuiBase) children.elementAt(i)).updateHover(x0, y0, x1, y1);
        	}
		} else {
			hovered = false;
		}
		
		return hovered;
	}
	
	public boolean draw(GL10 gl)
	{
		needsRedraw = false;
		if (!hovered) return needsRedraw;
		
		int size = children.size();
    	for (int i = 0; i < size; ++i)
    	{
    		// The child's draw is evaluated before the OR, so every child is drawn even after one
    		// has asked for a redraw.
    		needsRedraw = ((GuiBase) children.elementAt(i)).draw(gl) || needsRedraw;
    	}
		
		return needsRedraw;
	}
	
	public void setVisible (boolean visible)
	{
		this.visible = visible;
		// Clearing hovered stops touch and draw at this node until the next updateHover.
		this.hovered = false;
	}
	
	public boolean touchUp(float px, float py)
	{
		boolean actionFired = false;

		if (!hovered) return actionFired;
		if (!enabled) return actionFired;
		
		for (int i = children.size() - 1; i >= 0; -- i) {
			
			actionFired = ((GuiBase) children.elementAt(i)).touchUp (px, py);
			if (actionFired) return actionFired;
		}
		
		return actionFired;
	}
	
	public float getTextScale()
	{
		return this.textScale;
	}
	
	public void setEnabled (boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public Color getColor()
	{
		return this.color;
	}
	
	public void markDirty()
	{
		needsRedraw = true;
		if (parent != null) parent.markDirty();
	}
	
	public void destroy()
	{
    	int size = children.size();
    	for (int i = 0; i < size; ++i) ((GuiBase) children.elementAt(i)).destroy();
	}
	
	public boolean isHovered()
	{
		return this.hovered;
	}
	
	public boolean toggleVisible() { this.setVisible(!this.visible); return this.visible; }
	public boolean isVisible () { return this.visible; }
}
