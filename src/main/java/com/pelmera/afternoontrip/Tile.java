/*
 * Represents one playfield piece. It maps its type to a cell of a texture atlas, keeps a grid cell
 * and an eased screen position, and each frame renders itself into a GuiMesh as four rim quads
 * plus an icon quad, then any connection path it was given. Screen coordinates come from toScreenX
 * and toScreenY, which read LevelLogic's layout sizes, so those must be set before tiles are built
 * or moved. Only draw advances the easing of alpha, position and pulse; fadeOut, highlight,
 * selection and setTarget just change the targets and flags that draw reads.
 */
package com.pelmera.afternoontrip;

import android.util.FloatMath;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.Vector2;

public class Tile {
	public static int count = 124;
	public static float tileScale = 1.0f / 16.0f;
	
	public int col = 0;
	public int row = 0;
	private int layer = 0;
	private float drawX = 0.0f;
	private float drawY = 0.0f;
	private float targetX = 0.0f;
	private float targetY = 0.0f;
	private int type = 0;
	private Vector2 uvMin = new Vector2(0.0f, 0.0f);
	private Vector2 uvMax = new Vector2(0.0f, 0.0f);
	/**
	 * Starts at one atlas cell and is shrunk by one texel in the constructor; the copy constructor
	 * copies the shrunk value.
	 */
	private float uvSize = Tile.tileScale;
	private float alpha = 1.0f;
	private float targetAlpha = 1.0f;
	private boolean highlighted = false;
	private float pulse = 0.0f;
	private float timer = -1.0f;
	private boolean locked = false;
	private boolean rotated = false;
	private int colorIndex = 0;
	private TileConnection path = null;
	private int group = -1;
	
	public Tile (int aType,int aCol,int aRow,int aLayer,int aMod,boolean aLocked) {
		col = aCol;
		row = aRow;
		locked = aLocked;
		layer = aLayer;
		type = aType;
		
		// With tileScale 1/16 there are 16 columns, so type 37 gives texRow 2 and texCol 5, and
		// uvMin starts at (5/16, 2/16) before the inset.
		int texColumns = (int)(1.0f / tileScale);
		int texRow = type / texColumns;
		int texCol = type - texColumns*texRow;
		uvMin.x = texCol * uvSize;
		uvMin.y = texRow * uvSize;
		// Moving each edge half a texel inward on a 1024-wide atlas keeps sampling inside the
		// tile's own cell.
		uvMin.x += (0.5f / 1024.0f);
		uvMin.y += (0.5f / 1024.0f);
		uvSize -= (1.0f / 1024.0f);
		uvMax.x = uvMin.x + uvSize;
		uvMax.y = uvMin.y + uvSize;
		
		// set actual position immediately
		setTarget(aCol,aRow);
		snapToTarget();
		
		// apply modifier
		if (aMod > 0) {
			// The tens digit picks the modifier (1 flip H, 2 flip V, 3 both, 4 quarter turn, 5 flip V
			// plus quarter turn, 6 flip H plus quarter turn, others nothing) and the units digit sets the
			// odds. aMod 47 gives mod 4 and pct 3, so the quarter turn needs randomInt(0,3) to return 0.
			int pct = 10 - (aMod%10);
			int mod = aMod / 10;
			boolean flipHorz = false;
			boolean flipVert = false;
			boolean quarterTurn = false;
			
			switch (mod) {
				case 1:
					flipHorz = true;
					break;
				case 2:
					flipVert = true;
					break;
				case 3:
					flipVert = true;
					flipHorz = true;
					break;
				case 4:
					quarterTurn = true;
					break;
				case 5:
					flipVert = true;
					quarterTurn = true;
					break;
				case 6:
					flipHorz = true;
					quarterTurn = true;
					break;
			}
			
			// flip horizontally?
			if (flipHorz && MiscUtils.randomInt(0, pct)==0) {
				// Swapping the min and max x coordinates mirrors the sampled image horizontally;
				// the vertical case below does the same with y.
				float tmp = uvMin.x;
				uvMin.x = uvMax.x;
				uvMax.x = tmp;
			}
			// flip vertically?
			if (flipVert && MiscUtils.randomInt(0, pct)==0) {
				float tmp = uvMin.y;
				uvMin.y = uvMax.y;
				uvMax.y = tmp;
			}
			// quarter turn?
			if (quarterTurn && MiscUtils.randomInt(0, pct)==0) {
				rotated = true;
			}
		}
	}
	
	/**
	 * Copies only position, lock, layer, type, UVs and rotated. Alpha goes back to 1, and
	 * highlight, colour, group and path reset.
	 */
	public Tile (Tile aTile) {
		col = aTile.col;
		row = aTile.row;
		locked = aTile.locked;
		layer = aTile.layer;
		type = aTile.type;
		uvSize = aTile.uvSize;
		uvMin.y = aTile.uvMin.y;
		uvMin.x = aTile.uvMin.x;
		uvMax.x = aTile.uvMax.x;
		uvMax.y = aTile.uvMax.y;
		rotated = aTile.rotated;
		
		// set actual position immediately
		setTarget(col,row);
		snapToTarget();
	}
	
	/**
	 * Column 0 lands on the play area's left edge, -playAreaWidth/2, and each column adds
	 * adjustedWidth.
	 */
	public static float toScreenX(float col) {
		return -LevelLogic.playAreaWidth / 2.0f + LevelLogic.adjustedWidth * col;
	}
	
	// draw one line segment of a connection path with its shadow
	private void drawSegment(GuiMesh main,float x1,float y1,float x2,float y2) {
		// The path stays fully opaque until alpha drops below 0.1; alpha 0.05 draws it at 0.5.
		float alphaDraw = MiscUtils.clampFloat(alpha * 10.0f, 0.0f, 1.0f);
		// The offsets move the endpoints from a tile's top-left corner to its centre. Each quad
		// spans corner to corner, so a segment is thin only because its endpoints share one axis;
		// the black shadow is drawn 2 units wider at z 0.49 and the magenta line above it.
		x1 += LevelLogic.adjustedWidth / 2.0f;
  		y1 += LevelLogic.squareSize / 2.0f;
  		x2 += LevelLogic.adjustedWidth / 2.0f;
  		y2 += LevelLogic.squareSize / 2.0f;
  		float lineThick = 5.0f;
  		float shadOff = 2.0f;
  		main.addQuad(x1-lineThick-shadOff, y1-lineThick-shadOff, 0.49f, x2+lineThick+shadOff, y2+lineThick+shadOff, 0,0,0,0);
  		main.colorLastQuad(0.0f,0.0f,0.0f,alphaDraw);
  		main.addQuad(x1-lineThick, y1-lineThick, 0.5f, x2+lineThick, y2+lineThick, 0,0,0,0);
  		main.colorLastQuad(1.0f,0.0f,1.0f,alphaDraw);
	}
	
	/**
	 * Row 0 lands on -panoHalfSize, and each row adds squareSize.
	 */
	public static float toScreenY(float row) {
		return -LevelLogic.panoHalfSize + LevelLogic.squareSize * row;
	}
	
	private void resetTimer() {
		// Counted down by frameTime in draw; sideLight uses the same 1.5 to scale its ramp.
		timer = 1.5f;
	}
	
	// draw this tile
	public float draw(GuiMesh main,float elapsed,float frameTime) {
		// decrease countdown
		if (timer > 0.0f) {
			// Highlight ends only when a positive timer crosses below zero, so the initial -1
			// never clears it.
			timer -= frameTime;
			
			// reset?
			if (timer < 0.0f) highlighted = false;
		}
		
		// don't render invisible tiles
		if (alpha <= (1.0f / 128.0f)) return alpha;
		
		// lerp pulse?
		if (highlighted) {
			// Pulse eases toward 1 while highlighted (0, 0.1, 0.19, and so on) and decays toward 0
			// otherwise.
			pulse = 0.9f * pulse + 0.1f;
		}
		else {
			pulse = 0.9f * pulse;
		}
		
		// lerp alpha & position
		alpha = 0.9f * alpha + 0.1f * targetAlpha;
		drawX = 0.9f * drawX + 0.1f * targetX;
		drawY = 0.9f * drawY + 0.1f * targetY;
		
		// draw tile
		float shadow = LevelLogic.squareSize * 0.1f;
		// The icon spans 80% of squareSize, and the rim on each side is half of what is left of
		// adjustedWidth: squareSize 50 and adjustedWidth 44 give an icon of 40 and rimWidth 2.
		float rimWidth = (1.0f-(2.0f*0.1f)) * LevelLogic.squareSize;
		rimWidth = LevelLogic.adjustedWidth - rimWidth;
		rimWidth *= 0.5f;
		// The sine term gives a factor between 0.5 and 1, so at full pulse light swings between 0
		// and 0.5.
		float light = 1.0f-(pulse*(0.5f+(FloatMath.sin(3.0f * elapsed)+1.0f)/4.0f));
		
		// darken if inactive
		if (group > 0 && row != group - 1) {
			light = 0.5f;
		}
		
		float sideLight = light;
		
		// highlight?
		if (timer > 0.0f) {
			// Right after resetTimer, sideLight is 0 while red stays at light, so the tile flashes
			// red and returns to normal as the timer runs out.
			sideLight *= 1.0f - (timer / 1.5f);
		}
		
		// Each layer lowers z by 0.05: layer 0 sits at 0.40 and layer 2 at 0.30.
		float zOffset = 0.40f - 0.05f * layer;
		
		// background
		main.addQuad(drawX, drawY, zOffset, drawX+LevelLogic.adjustedWidth, drawY+shadow, uvMin.x, uvMin.y+uvSize, uvMin.x, uvMin.y+uvSize);
		main.colorLastQuad(light,sideLight,sideLight,alpha);
		
		// background left
		main.addQuad(drawX, drawY+shadow, zOffset, drawX+rimWidth, drawY+LevelLogic.squareSize-shadow, uvMin.x, uvMin.y+uvSize, uvMin.x, uvMin.y+uvSize);
		main.colorLastQuad(light,sideLight,sideLight,alpha);
		
		// background right
		main.addQuad(drawX+LevelLogic.adjustedWidth-rimWidth, drawY+shadow, zOffset, drawX+LevelLogic.adjustedWidth, drawY+LevelLogic.squareSize-shadow, uvMin.x, uvMin.y+uvSize, uvMin.x, uvMin.y+uvSize);
		main.colorLastQuad(light,sideLight,sideLight,alpha);
		
		// background bottom
		main.addQuad(drawX, drawY+LevelLogic.squareSize-shadow, zOffset, drawX+LevelLogic.adjustedWidth, drawY+LevelLogic.squareSize, uvMin.x, uvMin.y+uvSize, uvMin.x, uvMin.y+uvSize);
		main.colorLastQuad(light,sideLight,sideLight,alpha);
		
		// icon
		if (!rotated) {
			main.addQuad(drawX+rimWidth, drawY+shadow, zOffset, drawX+LevelLogic.adjustedWidth-rimWidth, drawY+LevelLogic.squareSize-shadow, uvMin.x, uvMin.y, uvMax.x, uvMax.y);
		}
		else {
			main.addQuadUvRotated(drawX+rimWidth, drawY+shadow, zOffset, drawX+LevelLogic.adjustedWidth-rimWidth, drawY+LevelLogic.squareSize-shadow, uvMin.x, uvMin.y, uvMax.x, uvMax.y);
		}
		
		if (locked) {
			// A locked icon is tinted by pulse, so it stays black unless highlighted. A colorIndex
			// above 2 leaves the colour as addQuad set it.
			main.colorLastQuad(pulse,pulse,pulse,alpha);
		}
		else if (group > 0 && row != group - 1) {
			main.colorLastQuad(0.5f,0.5f,0.5f,alpha);
		}
		else {
			switch (colorIndex) {
				case 0:
					main.colorLastQuad(1.0f,1.0f,1.0f,alpha);
					break;
				case 1:
					main.colorLastQuad(1.0f,1.0f,0.0f,alpha);
					break;
				case 2:
					main.colorLastQuad(0.0f,1.0f,0.0f,alpha);
					break;
			}
		}
		
		// draw connection path
		if (path != null) {
			// straight connection?
			if (path.bend1X == -99) {
				drawSegment(main,path.tileA.drawX,path.tileA.drawY,path.tileB.drawX,path.tileB.drawY);
			}
			// one bend?
			else if (path.bend2X == -99) {
				drawSegment(main,path.tileA.drawX,path.tileA.drawY,Tile.toScreenX((float)path.bend1X),Tile.toScreenY((float)path.bend1Y));
				drawSegment(main,Tile.toScreenX((float)path.bend1X),Tile.toScreenY((float)path.bend1Y),path.tileB.drawX,path.tileB.drawY);
			}
			// two bends
			else {
				drawSegment(main,path.tileA.drawX,path.tileA.drawY,Tile.toScreenX((float)path.bend1X),Tile.toScreenY((float)path.bend1Y));
		  		drawSegment(main,Tile.toScreenX((float)path.bend1X),Tile.toScreenY((float)path.bend1Y),Tile.toScreenX((float)path.bend2X),Tile.toScreenY((float)path.bend2Y));
		  		drawSegment(main,Tile.toScreenX((float)path.bend2X),Tile.toScreenY((float)path.bend2Y),path.tileB.drawX,path.tileB.drawY);
			}
		}
		
		return alpha;
	}
	
	public void fadeOut() {
		targetAlpha = 0.0f;
	}
	
	// set target position
	public void setTarget(float col, float row) {
		targetX = Tile.toScreenX(col);
		targetY = Tile.toScreenY(row);
	}
	
	// set tile color
	public void setColorIndex(int aIndex) {
		colorIndex = aIndex;
	}
	
	// set connection path to draw
	public void setPath(TileConnection aPath) {
		path = aPath;
	}
	
	// highlight tile, optionally timed
	public void highlight(boolean timed) {
		highlighted = true;
		if (timed) resetTimer();
	}
	
	// draw the icon turned a quarter turn
	public void rotate() {
		rotated = true;
	}
	
	// icon turned a quarter turn?
	public boolean isRotated() {
		return rotated;
	}
	
	// set selected state
	public void setSelected(boolean selected) {
		// Selecting restarts the flash timer without setting highlighted; deselecting clears
		// highlighted but leaves a running timer.
		if (selected) {
			resetTimer();
		}
		else {
			highlighted = false;
		}
	}
	
	public void setGroup(int aGroup) {
		group = aGroup;
	}
	
	// set position immediately
	public void snapToTarget() {
		drawX = targetX;
		drawY = targetY;
	}
	
	// set position to next grid position
	public void snapToGrid() {
		// Inverts toScreenX and toScreenY on the target, not the drawn position: a targetX at
		// -playAreaWidth/2 + 2.6 * adjustedWidth rounds to column 3, and the tile is then
		// retargeted exactly onto that cell.
		col = Math.round((targetX + LevelLogic.playAreaWidth / 2.0f) / LevelLogic.adjustedWidth);
		row = Math.round((targetY + LevelLogic.panoHalfSize) / LevelLogic.squareSize);
		setTarget(col,row);
	}
	
	// return desired alpha
	public float getAlpha() {
		// Returns the target, so after fadeOut the tile reads as see-through at once, even while
		// it is still fading.
		return targetAlpha;
	}
	
	public int getType() {
		return type;
	}
	
	// highlighted?
	public boolean isHighlighted() {
		return highlighted;
	}
	
	// reset highlight
	public void resetHighlight() {
		pulse = 0.0f;
		highlighted = false;
		// Pulse drops to zero, but the timer restarts, so a red flash still follows.
		resetTimer();
	}
}
