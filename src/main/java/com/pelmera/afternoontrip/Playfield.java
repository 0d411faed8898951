package com.pelmera.afternoontrip;

import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.Point;
import java.util.Vector;

public class Playfield {
	
	private Logger logger = null;
	public int width = 1;
	public int height = 1;
	public Tile[][][] tiles = null;
	
	Playfield (Logger lgr,Tile[][][] positions,int width,int height) {
		logger = lgr;
		tiles = positions;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Both cells must hold tiles. col/row are rewritten so each tile names its cell, which
	 * canClearAll relies on to null a pair.
	 */
	private void swapTiles(Point a,Point b) {
		Tile tmp = tiles[a.x][a.y][0];
		
		tiles[a.x][a.y][0] = tiles[b.x][b.y][0];
		tiles[b.x][b.y][0] = tmp;
		
		tiles[a.x][a.y][0].col = a.x;
		tiles[a.x][a.y][0].row = a.y;
		
		tiles[b.x][b.y][0].col = b.x;
		tiles[b.x][b.y][0].row = b.y;
	}
	
	/**
	 * Only layer 0 is copied, and every source cell must hold a tile, since a null cell fails in
	 * the copy constructor.
	 */
	private void copyTiles(Tile[][][] src,Tile[][][] dst) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				dst[x][y][0] = new Tile(src[x][y][0]);
			}
		}
	}
	
	// can see through it
	private boolean isEmptyAt(int x,int y) {
		boolean ret = false;
		
		// Cells outside the grid count as empty, so paths can run around the border. A tile counts
		// as gone once its target alpha drops below 1, that is, as soon as it starts fading.
		if (x < 0 || x >= width || y < 0 || y >= height) ret = true;
		else if (tiles[x][y][0] == null) ret = true;
		else if (tiles[x][y][0].getAlpha() < 1.0f) ret = true;
		
		return ret;
	}
	
	/**
	 * Tries a straight line, then one bend at (bX,aY), then one at (aX,bY). The corner itself must
	 * be empty. Returns null if none fits.
	 */
	private TileConnection findLink(int aX,int aY,int bX,int bY) {
		TileConnection ret = null;
		
		if (isClearLine(aX,aY,bX,bY)) {
			ret = new TileConnection();
			ret.tileA = tiles[aX][aY][0];
			ret.tileB = tiles[bX][bY][0];
		}
		else if (isEmptyAt(bX, aY) && isClearLine(aX,aY,bX,aY) &&
				isClearLine(bX,aY,bX,bY)) {
			ret = new TileConnection();
			// path bends once at the empty square bX,aY
			if (!isEmptyAt(aX,aY)) ret.tileA = tiles[aX][aY][0];
			ret.tileB = tiles[bX][bY][0];
			ret.bend1X = bX;
			ret.bend1Y = aY;
		}
		else if (isEmptyAt(aX, bY) && isClearLine(aX, aY, aX, bY) &&
				isClearLine(aX,bY,bX,bY)) {
			ret = new TileConnection();
			// path bends once at the empty square aX,bY
			if (!isEmptyAt(aX,aY)) ret.tileA = tiles[aX][aY][0];
			ret.tileB = tiles[bX][bY][0];
			ret.bend1X = aX;
			ret.bend1Y = bY;
		}
		
		return ret;
	}
	
	// try to empty level
	private boolean canClearAll() {
		boolean ok = false;
		
		// Greedy: each pass removes the first pair findAnyMatch reports, so false only covers that
		// removal order. A 6x4 grid needs 12 passes. Tiles are nulled in place, so callers must
		// restore them.
		for (int cnt = (width*height)/2; cnt > 0; cnt--) {
			// find a match
			TileConnection match = findAnyMatch();
			
			// stuck?
			if (match == null) {
				return ok;
			}
			
			// remove both tiles
			tiles[match.tileA.col][match.tileA.row][0] = null;
			tiles[match.tileB.col][match.tileB.row][0] = null;
		}
		
		ok = true;
		return ok;
	}
	
	// checks for empty squares between
	private boolean isClearLine(int aX,int aY,int bX,int bY) {
		// Points sharing neither a row nor a column are never clear.
		boolean ret = false;
		
		// same column?
		if (aX == bX) {
			int min = Math.min(aY, bY);
			int max = Math.max(aY, bY);
			
			// Endpoints are excluded, so adjacent cells always count as clear.
			for (int y = min+1; y < max; ++y) {
				if (!isEmptyAt(aX,y)) {
					return ret;
				}
			}
			ret = true;
		}
		// same row?
		else if (aY == bY) {
			int min = Math.min(aX, bX);
			int max = Math.max(aX, bX);
			
			for (int x = min+1; x < max; ++x) {
				if (!isEmptyAt(x,aY)) return ret;
			}
			ret = true;
		}
		
		return ret;
	}
	
	public TileConnection findConnection(int aX,int aY,int bX,int bY) {
		TileConnection ret = null;
		
		// both tiles present and of the same type?
		if (!isEmptyAt(aX,aY) && !isEmptyAt(bX,bY) &&
				tiles[aX][aY][0].getType() == tiles[bX][bY][0].getType()) {
			ret = findLink(aX,aY,bX,bY);
			
			if (ret == null) {
				int[] dirX = { 1, 0, -1,  0};
				  int[] dirY = { 0, 1,  0, -1};
				 
				  // Without a direct or one-bend link, walk outward from a through empty cells in
				  // each direction, up to one cell past the border, and try a link from each cell.
				  // This allows two bends. With width 8, fitX runs from -1 to 8.
				  for (int dir = 0; dir < 4; ++dir) {
				    int fitX = aX + dirX[dir];
				    int fitY = aY + dirY[dir];
				    
				    // find free space
				    while (fitX >= -1 && fitX <= width &&
				    		fitY >= -1 && fitY <= height &&
				    		isEmptyAt(fitX,fitY)) {
				    	// try to find a match
				    	ret = findLink(fitX,fitY,bX,bY);
						
				    	// found a path?
						if (ret != null) {
							// findLink left tileA unset or pointing at the empty walk cell, so the
							// real start tile goes here. Its bend moves to second place and the
							// walk cell becomes the first, so a straight link from the walk cell
							// gives a one-bend path with bend2 still -99.
							ret.tileA = tiles[aX][aY][0];
							ret.bend2X = ret.bend1X;
							ret.bend2Y = ret.bend1Y;
							ret.bend1X = fitX;
							ret.bend1Y = fitY;
							return ret;
						}
						
						// continue at next empty spot
						fitX += dirX[dir];
					    fitY += dirY[dir];
				    }
				  }
			}
		}

		return ret;
	}
	
	// shuffle level so that it becomes solvable
	public void makeSolvable() {
		// Restoring builds fresh Tile objects with the copy constructor. Old Tile references go
		// stale, and fields it doesn't copy, such as colour, group and path, reset.
		Vector<Point> remain = new Vector<Point>();
		Tile[][][] tmp = new Tile[width][height][1];
		copyTiles(tiles,tmp);
		
		int tries = 0;

		// clearing removes tiles, so shuffle the leftovers until all can be cleared
		while (!canClearAll()) {
			// Gives up after 101 reshuffles. sneakyThrow raises the checked Exception without a
			// throws clause.
			if (tries > 100) {
				throw sneakyThrow(new Exception("LevelLogic.makePlayfieldSolvable_ShisenSho() couldn't create solvable playfield after "+tries+" tries!"));
			}
			
			// get positions of tiles that couldn't be removed
			remain.clear();

			// Tiles left after the greedy clear are the stuck ones. Only their positions are
			// reshuffled, starting from the restored snapshot.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (tiles[x][y][0] != null) {
						remain.add(new Point(x, y));
					}
				}
			}
			
			// revert tiles to original order
			copyTiles(tmp,tiles);
			
			// shuffle tiles
			int cnt = remain.size()-1;
			
			for (int i = 0; i < cnt; i++) {
				swapTiles(remain.elementAt(i), remain.elementAt(MiscUtils.randomInt(i+1,cnt)));
			}
	
			// remember shuffled order
			copyTiles(tiles,tmp);
			tries++;
			
			logger.log(1,"LevelLogic.makePlayfieldSolvable_ShisenSho try #"+tries+", remaining impossible: "+(cnt+1));
		}
		
		// tiles were removed while checking, so revert to solveable positions
		copyTiles(tmp,tiles);
		logger.log(1,"LevelLogic.makePlayfieldSolvable_ShisenSho try #"+tries+" is now solvable!");
	}
	
	public TileConnection findAnyMatch() {
		TileConnection ret = null;
		
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// y2 starts at y but x2 at 0, so pairs on the same row are tried in both orders.
				for (int y2 = y; y2 < height; ++y2) {
					for (int x2 = 0; x2 < width; ++x2) {
						if (x != x2 || y != y2) {
							ret = findConnection(x,y,x2,y2);
							
							// found one?
							if (ret != null) {
								return ret;
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
