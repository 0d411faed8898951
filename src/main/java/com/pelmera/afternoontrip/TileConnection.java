package com.pelmera.afternoontrip;

// path between two tiles
public class TileConnection {
	Tile 	tileA = null;
	Tile 	tileB = null;
	/**
	 * -99 means no bend. bend2 is only used when bend1 is set.
	 */
	int		bend1X = -99;
	int		bend1Y = -99;
	int		bend2X = -99;
	int		bend2Y = -99;
}
