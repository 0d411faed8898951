/*
 * Loads the set symbols once in the constructor. randomizeFewSets then fills a level's symbol list
 * and records each set pair it placed in remaining. As pairs leave the board, removeSymbol crosses
 * them off and counts their tiles, and areSymbolsOfSetRemaining tells the level when to end.
 */
package com.pelmera.afternoontrip;

import android.content.Context;

import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Mode 12: the symbol sets of a tile set, read from the text asset beside it (same name ending in
 * ".sets", one set a line, its symbol ids separated by spaces). The level hands out some pairs of
 * set symbols among other pairs and ends once no set symbol is left.
 */
public class LevelSets
{
	private final Logger log;
	private final Vector<Integer> setSymbols = new Vector<Integer>();
	private final Vector<Integer> remaining = new Vector<Integer>(); // one entry per set pair on the board
	private int removedCount = 0;

	LevelSets(Context context, Logger log, String tileSetPath) throws IOException
	{
		this.log = log;
		// The path must contain a dot, so tilesets/a.png becomes tilesets/a.sets.
		String path = tileSetPath.substring(0, tileSetPath.lastIndexOf('.')) + ".sets";
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				for (String id : line.trim().split("\\s+")) {
					// A blank line splits to one empty id, which is skipped. A repeated id is kept
					// only once, and a non-numeric one throws NumberFormatException.
					if (id.length() > 0 && !setSymbols.contains(Integer.valueOf(id))) setSymbols.add(Integer.valueOf(id));
				}
			}
		} finally {
			reader.close();
		}
		log.log(1, "LevelSets read " + setSymbols.size() + " set symbols from " + path);
	}

	/**
	 * Fills types with a pair for every two cells, count pairs of them of set symbols, the others of
	 * symbols outside the sets, all in random order.
	 */
	Vector randomizeFewSets(Vector types, int cells, int count)
	{
		Vector<Integer> others = new Vector<Integer>();
		for (int id = 0; id < Tile.count; id++) {
			// Each id is inserted at a random index from 0 to the current size, which shuffles the
			// symbols outside the sets as they are collected.
			if (!setSymbols.contains(id)) others.insertElementAt(id, MiscUtils.randomInt(0, others.size()));
		}
		for (int pair = 0; pair < cells / 2; pair++) {
			int symbol;
			if (pair < count) {
				// Set symbols are drawn with replacement, so the same symbol can be placed twice
				// and appear twice in remaining.
				symbol = setSymbols.elementAt(MiscUtils.randomInt(0, setSymbols.size() - 1));
				remaining.add(symbol);
			} else {
				// The other symbols are used in turn and wrap round. For example, 10 pairs with a
				// count of 3 use others 0 to 6.
				symbol = others.elementAt((pair - count) % others.size());
			}
			types.insertElementAt(Integer.valueOf(symbol), MiscUtils.randomInt(0, types.size()));
			types.insertElementAt(Integer.valueOf(symbol), MiscUtils.randomInt(0, types.size()));
		}
		return types;
	}

	/** A pair of the symbol was removed. */
	void removeSymbol(int symbol)
	{
		// Only one matching entry is removed. Two tiles are counted per pair, so removing three
		// pairs gives 6.
		if (remaining.remove(Integer.valueOf(symbol))) removedCount += 2;
	}

	boolean containsSymbol(int symbol)
	{
		return remaining.contains(symbol);
	}

	boolean areSymbolsOfSetRemaining()
	{
		return !remaining.isEmpty();
	}

	/** Set symbols taken off the board so far. */
	int getRemovedSymbolCount()
	{
		return removedCount;
	}
}
