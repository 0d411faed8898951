/*
 * Holds the board and rules of one level as a column-by-row-by-layer grid of Tile objects, which
 * setupPlayField fills once according to config.mode and which taps and drags then change. onTouch
 * and onDrag turn screen pixels into cells through the static square sizes that setupPlayField
 * computes, and onTouch hands the hit tile to onTileSelected. onTileSelected applies the rule of
 * the current mode, fades matched tiles out and plays sounds. Hint methods push tiles onto
 * actionQueue, and updateActions later replays them through the same onTileSelected path, one per
 * delay. Throughout the class a tile whose alpha is below 1 counts as removed, and layer 0 lies on
 * top of layers with a higher index.
 */
package com.pelmera.afternoontrip;

import android.content.Context;

import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.Point;
import com.pelmera.tools.SoundManager;

import java.io.IOException;
import java.util.Vector;

import lombok.SneakyThrows;

public class LevelLogic
{
    /**
     * Static, so shared by all instances; the first setupPlayField of each board overwrites it,
     * and onTouch and onDrag divide by it.
     */
    public static float squareSize = 64.0f; // actual screen height in pixels per square
    /**
     * Set together with squareSize in setupPlayField as playAreaWidth divided by columns, so a
     * column can be wider or narrower than a row is high; onTouch and onDrag divide x positions by
     * it.
     */
    public static float adjustedWidth = 64.0f; // actual screen width in pixels per column

    /**
     * Only read in this class: setupPlayField takes the field height as twice this value, and
     * onTouch and onDrag place the top of row 0 at screenHeight/2 minus it.
     */
    public static float panoHalfSize = 0.0f; // half the panorama's height on screen in pixels; the board spans -panoHalfSize..+panoHalfSize
    /**
     * The constructor writes this static on every new instance, so the latest level sets it for
     * all of them.
     */
    public static float playAreaWidth = 900.0f; // width of the play area in pixels (the screen width)

    /**
     * Makes the board build in setupPlayField run only once per instance; later calls only refresh
     * mode 6 pair counts or mode 11 drop groups.
     */
    private boolean setupDone = false;

    public int columns = 1; // horizontal amount of symbols in field
    public int rows = 1; // vertical amount of symbols in field

    /**
     * Indexed [column][row][layer]; row 0 is the top row on screen and layer 0 covers higher
     * layers at the same cell. It stays null until setupPlayField has run, which every method
     * reading it needs first.
     */
    public Tile[][][] tiles = null; // The actual symbols, hunt for null to check if field is still filled

    /**
     * Tiles picked and not yet resolved; mode 5 gathers several of one type, while every other
     * mode that uses it keeps at most one.
     */
    private Vector selection = new Vector();

    /**
     * Not set anywhere in this class; it is only read, to stop auto solving from requesting more
     * hints.
     */
    public boolean solved = false;
    /**
     * Set by startAutoSolve and never cleared in this class, so updateActions keeps asking for
     * hints each time its queue drains.
     */
    private boolean autoSolve = false;

    /**
     * Seconds left before updateActions plays the next queued tile; it starts at 0, so the first
     * queued tile fires on the next update.
     */
    private float actionDelay = 0.0f;
    /**
     * Tiles queued by the hint methods, replayed in order through onTileSelected as if they had
     * been tapped.
     */
    private Vector actionQueue = new Vector();

    private MapLevel config = null;
    private Logger log = null;

    private float screenHeight = 700.0f; // screen height in pixels

    /**
     * Receives time penalties through addElapsed for hints and mistakes.
     */
    private GameLevel listener = null;
    /**
     * Incremented on every nextHint call and then passed to addElapsed, so the first hint passes
     * 1, the second 2, and so on.
     */
    public int hintCount = 0;
    /**
     * Mode 9 only: raised on each tap at an already matching mirror pair and passed to addElapsed,
     * so each further mistake passes a larger value.
     */
    public int mistakeCount = 0;
    /**
     * Counts every onTileSelected call, including those replayed from hints, and every onDrag
     * event that lands on the board.
     */
    public int touchCount = 0;


    /**
     * Values near zero mean no partial offset is pending; onDrag rotates the row or column array
     * each time one of them rounds to a whole square.
     */
    private float dragX = 0, dragY = 0; // accumulated drag offset in squares
    /**
     * Zero doubles as the idle value, so while either is nonzero onDrag refuses drags along the
     * other axis; onTouch resets both.
     */
    private int dragRow = 0; // row currently dragged horizontally
    private int dragColumn = 0; // column currently dragged vertically

    /**
     * Mode 6 only: one row per symbol type holding that type's difficulty_repeats tiles, built in
     * setupPlayField and read by markCrossings.
     */
    private Tile[][] pairGrid = null;
    /**
     * Number of distinct symbol ids on the board; prepareSymbols trims or pads the id list to
     * exactly this size.
     */
    private int symbolCount = 0;
    /**
     * Mode 6: number of groups whose markCrossings result is above 1, recomputed by recountPairs.
     */
    public int pairCount = 0;
    /**
     * Mode 7 only; built from tiles in setupPlayField and used to test, draw and hint connections.
     */
    public Playfield pathFinder = null;

    private SoundManager sounds = null;

    /**
     * Mode 10 only: maze cells with a one-cell border ring, so tile (x,y) belongs to
     * mazeCells[x+1][y+1]; getCell applies that shift.
     */
    public GuiState[][] mazeCells = null;
    public int mazeColumns = 0;
    public int mazeRows = 0;

    /**
     * Mode 10: tiles in the order setup placed them, two per symbol; a cleared pair removes its
     * tiles and queueUndoPair takes hints from the top.
     */
    private Vector undoStack = new Vector();

    /**
     * Created only for mode 12 in setupPlayField; hasSetHint and countRemovedSetSymbols need it to
     * exist.
     */
    private LevelSets setsLogic = null;

    /**
     * Stores collaborators only; the board stays empty until setupPlayField runs. Writing the
     * static playAreaWidth here affects every instance.
     */
    public LevelLogic(Logger nlog, SoundManager nsounds, MapLevel nconfig, GameLevel nlistener, float nplayareawidth, float nscreenheight)
    {
        log = nlog;
        sounds = nsounds;
        config = nconfig;
        listener = nlistener;
        playAreaWidth = nplayareawidth;
        screenHeight = nscreenheight;
    }

    /**
     * Counts fully visible tiles of one type over all layers, covered ones included; mode 5
     * compares its group selection against this to know when the whole group is picked.
     */
    private int countVisibleSymbol(int type)
    {
        int result = 0;

        for(int z =0; z<config.layers; z++)
        {
            for(int y = 0; y<rows; y++)
            {
                for(int x = 0; x<columns; x++)
                {
                    if(tiles[x][y][z] != null && tiles[x][y][z].getType() == type && tiles[x][y][z].getAlpha() >= 1.0f)
                    {
                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first other fully visible tile of the same type in layer, row, column order, or
     * null for a null argument or when none exists; whether an upper layer covers it is not
     * checked.
     */
    private Tile findMatchingTile(Tile pOriginal)
    {
        if(pOriginal != null)
        {
            for(int z =0; z<config.layers; z++)
            {
                for(int y = 0; y<rows; y++)
                {
                    for(int x = 0; x<columns; x++)
                    {
                        if(tiles[x][y][z] != null && tiles[x][y][z] != pOriginal && tiles[x][y][z].getAlpha() >= 1.0f &&
                           tiles[x][y][z].getType() == pOriginal.getType() )
                        {
                            return tiles[x][y][z];
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Cuts the id list in place to exactly symbolCount random ids and returns the same vector.
     * With fewer ids than needed, mode 9 first appends copies of random ids until the list is
     * longer than symbolCount, e.g. 5 ids with symbolCount 8 grow to 9 and the trim loop takes one
     * back off; every other mode throws, and SneakyThrows lets that checked exception through
     * without a throws clause.
     */
    @SneakyThrows
    private Vector prepareSymbols(Vector pSymbolIds)
    {
        if(symbolCount > pSymbolIds.size())
        {
            if(config.mode == 9) // duplicate random ids until there are enough
            {
                while(pSymbolIds.size() <= symbolCount)
                {
                    pSymbolIds.add( new Integer( ((Integer) pSymbolIds.elementAt( MiscUtils.randomInt(0, pSymbolIds.size()-1) )).intValue() ));
                }
            }
            else
            {
                throw new Exception("LevelLogic: more difficulty fields (created or given): "+symbolCount+" than symbol ids in current set: "+pSymbolIds.size());
            }
        }
        // Trimming example: 40 ids with symbolCount 10 lose 30 randomly chosen entries.
        while(pSymbolIds.size() > symbolCount)
        {
            pSymbolIds.removeElementAt( MiscUtils.randomInt(0, pSymbolIds.size()-1) );
        }

        AfternoonTripGameView.logger.log(1,"LevelLogic.setupPlayField x:"+columns+", y:"+rows+" = "+(columns*rows)+" (100% wanted:"+config.difficulty_fields+"), squaresize: "+squareSize+", adjusted width:"+adjustedWidth+", randomizing with potential "+pSymbolIds.size()+" symbol ids.");

        return pSymbolIds;
    }

    /**
     * Checks every pair of tiles in group pPairIndex with MiscUtils.isAdjacent, counts the
     * adjacent pairs and stores that count as color index on each tile of the group. With
     * difficulty_repeats 3 there are three pairs, so the result is 0 to 3; with 2 there is a
     * single pair and the result is 0 or 1.
     */
    private int markCrossings(int pPairIndex)
    {
        int result = 0;

        // check for crossings
        for(int t1=0; t1<config.difficulty_repeats-1; t1++)
        {
            for(int t2=t1+1; t2<config.difficulty_repeats; t2++)
            {
                if(MiscUtils.isAdjacent(pairGrid[pPairIndex][t1].col, pairGrid[pPairIndex][t1].row, pairGrid[pPairIndex][t2].col, pairGrid[pPairIndex][t2].row))
                {
                    result++;
                }
            }
        }

        // set image based on result
        for(int t=0; t<config.difficulty_repeats; t++)
        {
            pairGrid[pPairIndex][t].setColorIndex( result );
        }

        return result;
    }

    /**
     * Moves every layer-0 cell above pBottomRow down one row, overwriting the slot at pBottomRow
     * and leaving row 0 empty. Going from the bottom upward copies each cell into a slot that was
     * just vacated, so nothing is duplicated. Callers pass the position of a tile being removed,
     * and that tile object is out of the grid afterwards.
     */
    private void dropColumn(int pColumn, int pBottomRow)
    {
        for(int y = pBottomRow - 1; y >= 0; y--)
        {
            if(tiles[pColumn][y][0] != null)
            {
                tiles[pColumn][y][0].setTarget(pColumn, y + 1); //with animation
                tiles[pColumn][y][0].snapToGrid(); //without
            }

            tiles[pColumn][y+1][0] = tiles[pColumn][y][0];
            tiles[pColumn][y][0] = null;
        }
    }

    /**
     * Applies the rule of config.mode to one picked tile. Taps from onTouch and queued hints from
     * updateActions both arrive here, so hint playback follows the same rules and also counts as a
     * touch; modes without their own case use the default pairing rule.
     */
    private void onTileSelected(Tile pSelection)
    {
        Tile toSelect = null; // if not null at the end of a case it gets selected
        Tile otherTile = null;

        touchCount++;

        switch(config.mode)
        {
            // Group mode: tiles of one type are gathered one by one and all fade once every
            // visible tile of that type is selected; tapping a tile already in the group takes it
            // out again.
            case 5:
            {
                if(selection.size() == 0)
                {
                    selection.add(pSelection);
                    pSelection.highlight(false);

                    sounds.playResource(R.string.sound_level_select_first, 1.1f);
                }
                else
                {
                    if(selection.remove(pSelection)) // unselection
                    {
                        pSelection.setSelected(false);

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }
                    else
                    {

                        // A different type only plays the mistake sound; the group gathered so far
                        // stays selected.
                        if(((Tile)selection.elementAt(0)).getType() == pSelection.getType())
                        {
                            selection.add(pSelection);
                            pSelection.highlight(false);

                                int total = countVisibleSymbol(pSelection.getType());

                                // Example: with four visible tiles of the type, the fourth pick
                                // makes the sizes equal and all four fade, while the second and
                                // third picks play at pitch 1.5 and 1.75.
                                if(selection.size() == total)
                                {
                                    while(selection.size() > 0)
                                    {
                                        ((Tile)selection.remove(0)).fadeOut(); //remove all
                                    }
                                    sounds.playResource(R.string.sound_level_select_second_correct);
                                }
                                else
                                {
                                    // pitch rises with every further matching symbol
                                    sounds.playResource(R.string.sound_level_select_first, (float)selection.size() / (float)total + 1.0f);
                                }

                        }
                        else
                        {
                            // the current selection is kept
                            sounds.playResource(R.string.sound_level_select_second_mistake);
                        }
                    }


                }
                break;
            }
            // Pairs with a penalty: equal types fade together, a different type adds 1.5 to
            // elapsed time, calls highlight(true) on the tapped tile and setSelected(true) on the
            // first, and empties the selection. Tapping the selected tile again does nothing.
            case 3:
            {
                if(selection.size() == 1)
                {
                    if(selection.elementAt(0) != pSelection)
                    {
                        if(((Tile)selection.elementAt(0)).getType() == pSelection.getType())
                        {
                            ((Tile)selection.remove(0)).fadeOut();
                            pSelection.fadeOut();

                            sounds.playResource(R.string.sound_level_select_second_correct);
                        }
                        else
                        {
                            pSelection.highlight(true);
                            ((Tile)selection.remove(0)).setSelected(true); // mistake, unlock try-again

                            listener.addElapsed(1.5f);
                            sounds.playResource(R.string.sound_level_select_second_mistake);
                        }
                    }
                }
                else
                {
                    toSelect = pSelection;
                }

                // toSelect is set only when the selection was empty on entry, so after a match or
                // a mismatch nothing stays selected.
                if(toSelect != null && selection.size() == 0)
                {
                    selection.add(toSelect);
                    toSelect.highlight(false);

                    sounds.playResource(R.string.sound_level_select_first);
                }

                break;
            }
            // Pairs that need a connection from pathFinder: on success the path is stored on the
            // first tile before both fade; on failure both highlights are reset and the selection
            // is emptied.
            case 7:
            {
                if(selection.size() == 1)
                {
                    // unselection
                    if(selection.elementAt(0) == pSelection)
                    {
                        ((Tile)selection.remove(0)).setSelected(false);

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }
                    else
                    {
                        TileConnection solution = pathFinder.findConnection(((Tile)selection.elementAt(0)).col, ((Tile)selection.elementAt(0)).row,
                                pSelection.col, pSelection.row);
                        if(solution != null)
                        {
                            Tile firstPick = (Tile)selection.remove(0);
                            firstPick.setPath(solution);
                            firstPick.fadeOut();
                            pSelection.fadeOut();

                            sounds.playResource(R.string.sound_level_select_second_correct);
                        }
                        else
                        {
                            ((Tile)selection.remove(0)).resetHighlight();
                            pSelection.resetHighlight();

                            sounds.playResource(R.string.sound_level_select_second_mistake);
                        }
                    }
                }
                else
                {
                    toSelect = pSelection;
                }

                if(toSelect != null && selection.size() == 0)
                {
                    selection.add(toSelect);
                    toSelect.highlight(false);

                    sounds.playResource(R.string.sound_level_select_first);
                }

                break;
            }
            // Plain pairing, also used by the drop mode 11 and the sets mode 12: equal types fade
            // together, a different type moves the selection to the tapped tile, and tapping the
            // selected tile unselects it.
            default:
            {
                // dropping pairs: only the bottom row can be selected
                if(config.mode == 11 && pSelection.row < rows-1)
                {
                    sounds.playResource(R.string.sound_level_select_second_mistake);
                    break;
                }

                if(selection.size() == 1)
                {
                    // unselection
                    if(selection.elementAt(0) == pSelection)
                    {
                        ((Tile)selection.remove(0)).setSelected(false);
                        pSelection = null;

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }
                    // pairing
                    else if(selection.elementAt(0) != pSelection && ((Tile)selection.elementAt(0)).getType() == pSelection.getType())
                    {
                        // remove from field
                        Tile firstPick = (Tile)selection.remove(0);
                        // Mode 11 closes both gaps by dropping their columns before the fade;
                        // since only bottom-row tiles can be selected, the two picks lie in
                        // different columns and the drops do not disturb each other.
                        if(config.mode == 11)
                        {
                            dropColumn(firstPick.col,firstPick.row);
                            dropColumn(pSelection.col,pSelection.row);
                        }
                        else if(setsLogic != null)
                        {
                            // setsLogic exists only in mode 12, where each cleared pair is
                            // reported by its type.
                            setsLogic.removeSymbol( firstPick.getType() );
                        }
                        firstPick.fadeOut();

                        pSelection.fadeOut();

                        sounds.playResource(R.string.sound_level_select_second_correct);
                        pSelection = null;
                    }
                    else
                    {
                        ((Tile)selection.remove(0)).setSelected(false);

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }


                }

                // pSelection was set to null after an unselect or a match, so only a first pick or
                // a mismatch gets here and becomes the new single selection.
                if(pSelection != null && selection.size() == 0)
                {
                    selection.add(pSelection);
                    pSelection.highlight(false);

                    sounds.playResource(R.string.sound_level_select_first);
                }

                break;
            }
            // Mirror mode: the selection list is not used; each tap compares the tile with the one
            // in the same row of the other half of the board.
            case 9: // equal type and state(timed)
            {
                // Example with 6 columns: column 1 maps to 4 and column 4 back to 1.
                int mirrorColumn = pSelection.col;

                // move to correct mirror column
                if(mirrorColumn < columns/2)
                {
                    mirrorColumn += columns/2;
                }
                else
                {
                    mirrorColumn -= columns/2;
                }

                otherTile = tiles[mirrorColumn][ pSelection.row ][0];
                if(otherTile != null)
                {
                    if(otherTile.getType() == pSelection.getType() && otherTile.isRotated() == pSelection.isRotated())
                    {
                        // PENALTY
                        // played wrong move while both sides already match

                        mistakeCount++;
                        listener.addElapsed(mistakeCount);

                        sounds.playResource(R.string.sound_level_select_second_mistake);
                    }
                    else
                    {
                        tiles[mirrorColumn][ pSelection.row][0].fadeOut();
                        pSelection.fadeOut();

                        sounds.playResource(R.string.sound_level_select_second_correct);
                    }
                }

                break;
            }
            // Maze mode: two equal tiles clear only when isPathFree finds a route between them
            // through open walls and free cells. A failed route or a different type unselects the
            // first tile, and the tapped tile then becomes the new selection.
            case 10: // maze
            {
                if(selection.size() == 1)
                {
                    // unselection
                    if(selection.elementAt(0) == pSelection)
                    {
                        ((Tile)selection.remove(0)).setSelected(false);
                        pSelection = null; // no chaining!

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }
                    // pairing
                    else if(selection.elementAt(0) != pSelection && ((Tile)selection.elementAt(0)).getType() == pSelection.getType())
                    {
                        // find path
                        if( isPathFree( ((Tile)selection.elementAt(0)).col, ((Tile)selection.elementAt(0)).row,
                                pSelection.col, pSelection.row, 0 ) )
                        {
                            // a cleared pair is no longer there for queueUndoPair to hint at
                            undoStack.remove(selection.elementAt(0));
                            undoStack.remove(pSelection);
                            ((Tile)selection.remove(0)).fadeOut();
                            pSelection.fadeOut();

                            sounds.playResource(R.string.sound_level_select_second_correct);

                            // remove from field
                            pSelection = null;
                        }
                        else
                        {
                            ((Tile)selection.remove(0)).setSelected(false);

                            sounds.playResource(R.string.sound_level_select_second_mistake);
                        }
                    }
                    else
                    {
                        ((Tile)selection.remove(0)).setSelected(false);

                        sounds.playResource(R.string.sound_level_select_unselect);
                    }
                }

                if(pSelection != null && selection.size() == 0)
                {
                    selection.add(pSelection);
                    pSelection.highlight(false);

                    sounds.playResource(R.string.sound_level_select_first);
                }

                break;
            }
        }
    }

    /**
     * Random depth-first walk over the maze cells (see GuiState).
     */
    private void generateMaze()
    {
        mazeColumns = columns+2; // handy to have a border so edges can be checked without contantly making it safe
        mazeRows = rows+2;
        // Each cell owns only its top and left wall. The border ring starts visited, so the walk
        // never enters it, and keeps just the walls that close the interior: bottom-border cells
        // keep the top wall under the last row and right-border cells keep the left wall beside
        // the last column.
        mazeCells = new GuiState[mazeColumns][mazeRows];

        // Interior cell count, equal to columns times rows.
        int openTiles = (mazeColumns-2) * (mazeRows-2);

        for(int x=0; x<mazeColumns; x++)
        {
            for(int y=0; y<mazeRows; y++)
            {
                mazeCells[x][y] = new GuiState(this);
                mazeCells[x][y].visited = (x==0 || y==0 || x==mazeColumns-1 || y==mazeRows-1);
                mazeCells[x][y].topWall = (x != 0 && y != 0 && x != mazeColumns-1);
                mazeCells[x][y].leftWall = (x != 0 && y != 0 && y != mazeRows-1);
                // With the default of 1, the start cell (1,1) links back to itself.
                mazeCells[x][y].fromX = 1; // link back to the previous cell (x)
                mazeCells[x][y].fromY = 1; // link back to the previous cell (y)
            }
        }

        // start somewhere in the maze
        int x=1;
        int y=1;
        int px=x;
        int py=y;
        int done=0;
        mazeCells[x][y].visited = true;

        // random walk, backtracking out of dead ends
        int steps=0;
        // Each carve visits one new cell and the start is already visited, so the loop stops after
        // openTiles-1 carves, e.g. 5 for a 3 by 2 interior. Every carve opens a wall into an
        // unvisited cell, so the passages form a tree without loops.
        while (steps+1 < openTiles)
        {
            px=x;
            py=y;
            // Every neighbour visited: step back along the recorded link without counting a step.
            if (     mazeCells[x     ][y - 1].visited && mazeCells[x + 1][y     ].visited &&
                     mazeCells[x    ][y + 1].visited && mazeCells[x - 1][y     ].visited )
            {

                GuiState one = mazeCells[x][y];
                x = one.fromX;
                y = one.fromY;
            }
            else
            {
                done = 0;
                // Retries random directions until one hits an unvisited neighbour; this branch
                // runs only when one exists, so the retry ends. Going up or left opens the current
                // cell's own wall, going right or down opens the neighbour's.
                do
                {
                    switch ( MiscUtils.randomInt(0,3) )
                    {
                        case 0: if (mazeCells[x     ][y - 1].visited != true) {mazeCells[x     ][y].topWall  = false; y--; done = 1;} break;
                        case 1: if (mazeCells[x + 1][y     ].visited != true) {mazeCells[x + 1][y].leftWall  = false; x++; done = 1;} break;
                        case 2: if (mazeCells[x    ][y + 1].visited != true) {mazeCells[x    ][y + 1].topWall  = false; y++; done = 1;} break;
                        case 3: if (mazeCells[x - 1][y     ].visited != true) {mazeCells[x][y].leftWall  = false; x--; done = 1;} break;
                    }
                } while (done != 1);

                steps++;
                mazeCells[x][y].visited = true;
                mazeCells[x][y].fromX = px;
                mazeCells[x][y].fromY = py;

            }
        }
    }

    // maze can contain more than 2 dead ends (due to randomiser organic fluctuation)
    // removal based on amount of connections
    private Point findDeadEnd() // returns tile indices; getCell adds the +1 of the maze border
    {
        // A free cell has no tile or a tile below full alpha. Each free cell counts open walls
        // that lead to free neighbours, and fewer than two makes it a candidate, e.g. a corridor
        // end or a cell whose neighbours are all filled. setupPlayField places tiles through this,
        // so each placed tile can turn its neighbours into new dead ends.
        Vector found = new Vector();

        if (mazeCells != null)
        {
            for(int x=0; x<columns; x++)
            {
                for(int y=0; y<rows; y++)
                {
                    if (tiles[x][y][0] == null || tiles[x][y][0].getAlpha()<1.0)
                    {
                        int exits = 0;
                        if (x>0         && getCell(x, y).leftWall==false     && (tiles[x-1][y][0]==null || tiles[x-1][y][0].getAlpha()<1.0)) exits++;
                        if (y>0         && getCell(x, y).topWall==false     && (tiles[x][y-1][0]==null || tiles[x][y-1][0].getAlpha()<1.0)) exits++;
                        if (x<columns-1 && getCell(x+1, y).leftWall==false   && (tiles[x+1][y][0]==null || tiles[x+1][y][0].getAlpha()<1.0)) exits++;
                        if (y<rows-1    && getCell(x, y+1).topWall==false   && (tiles[x][y+1][0]==null || tiles[x][y+1][0].getAlpha()<1.0)) exits++;

                        if(exits < 2)
                        {
                            found.add(new Point(x,y));
                        }
                    }
                }
            }
        }
        else
        {
            log.log(1,"maze_findRandomDeadEnd couldn't find any because current maze is NULL !");
        }

        // Picks one candidate at random; null when there is none or the maze is missing.
        return (found.size() > 0)?(Point)found.elementAt(MiscUtils.randomInt(0,found.size()-1)):null ;
    }

    /**
     * Mode 9 hint: gathers left-half tiles that differ from their mirror in type or rotation and
     * queues one at random, whose replay through onTileSelected fades that pair. Nothing is queued
     * when every mirror matches.
     */
    private void addMismatchedHint()
    {
        Vector found = new Vector();
        int offset = columns/2;

        for(int y=0; y<rows; y++)
        {
            for(int x=0; x<offset; x++)
            {
                if(tiles[x][y][0] != null && tiles[x+offset][y][0] != null )
                {
                    if(tiles[x][y][0].getType() != tiles[x+offset][y][0].getType() ||
                            tiles[x][y][0].isRotated() != tiles[x+offset][y][0].isRotated())
                    {
                        found.add( tiles[x][y][0] );
                    }
                }
            }
        }

        if(found.size() > 0)
        {
            actionQueue.add( found.elementAt(MiscUtils.randomInt(0,found.size()-1)) );
        }

    }

    /**
     * Mode 5 hint: with nothing selected it falls back to a random pair; otherwise it queues one
     * fully visible, not yet highlighted layer-0 tile of the selected type. Only one tile is
     * queued per call, so auto solving completes a group over several hints.
     */
    private void addSelectionHint()
    {
        if(selection.size() == 0)
        {
            addRandomPairHint();
        }
        else
        {
            // Highlight match of selected item
            int type = ((Tile)selection.elementAt(0)).getType();
            int sx = ((Tile)selection.elementAt(0)).col;
            int sy = ((Tile)selection.elementAt(0)).row;

            for(int y=0; y<rows; y++)
            {
                for(int x=0; x<columns; x++)
                {
                    if(tiles[x][y][0] != null  && tiles[x][y][0].getAlpha() >= 1.0f &&
                       tiles[x][y][0].getType() == type && (x != sx || y != sy) && tiles[x][y][0].isHighlighted() == false)
                    {
                        actionQueue.add(tiles[x][y][0]);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Queues two uncovered, fully visible tiles of one type, chosen at random. A tile counts as
     * uncovered when no visible tile sits at its cell on a lower layer index. When no pair is left
     * it only logs and queues nothing.
     */
    private void addRandomPairHint()
    {
        // dropping pairs: only the bottom row is selectable
        int ystart = (config.mode == 11)?rows-1:0;
        Vector found = new Vector();

        for(int z =0; z<config.layers; z++)
        {
            for(int y=ystart; y<rows; y++)
            {
                for(int x=0; x<columns; x++)
                {
                    if (tiles[x][y][z] != null && tiles[x][y][z].getAlpha() >= 1.0f)
                    {
                        boolean uncovered = true;

                        for (int t = 0; t < z; t++)
                        {
                            if ( tiles[x][y][t] != null && tiles[x][y][t].getAlpha() >= 1.0f)
                            {
                                uncovered = false;
                            }
                        }

                        if (uncovered)
                        {
                            found.add(tiles[x][y][z]);
                        }
                    }
                }
            }
        }

        // make sure all types of found tiles are doubled
        for(int i=0; i<found.size(); i++)
        {
            boolean hasPartner = false;

            for(int b=0; b<found.size(); b++)
            {
                if(i != b && ((Tile)found.elementAt(i)).getType() == ((Tile)found.elementAt(b)).getType())
                {
                    hasPartner = true;
                    break;
                }
            }

            // Removing at i shifts later entries down, so i is stepped back to check the new entry
            // at the same index.
            if(hasPartner == false)
            {
                found.remove(i);
                i--;
            }
        }

        // check if set symbols are still available?
        if(config.mode == 12)
        {
            // Mode 12 also drops tiles whose type setsLogic no longer contains; the test goes by
            // type, so all tiles of a type leave together and only complete pairs remain.
            for(int i=0; i<found.size(); i++)
            {
                if(setsLogic.containsSymbol(((Tile)found.elementAt(i)).getType()) == false)
                {
                    found.remove(i);
                    i--;
                }
            }
        }

        Tile one = null;
        Tile other = null;

        // After the partner filter the list is either empty or holds at least two tiles of each
        // type in it, so the loop below always finds a partner for the drawn tile.
        if(found.size() > 1)
        {
            one = (Tile)found.remove(MiscUtils.randomInt(0, found.size()-1));
            for(int i=0; i<found.size(); i++)
            {
                if(((Tile)found.elementAt(i)).getType() == one.getType())
                {
                    other = (Tile)found.remove(i);
                    break;
                }
            }

            if(one == null || other == null)
            {
                log.log(1,"GameLevel.addPossibleRandomAction() nothing found out of "+found.size()+"! ERROR: first="+one+", second="+other);
            }
            else
            {
                actionQueue.add(one);
                actionQueue.add(other);
            }
        }
        else
        {
            log.log(1,"GameLevel.addPossibleRandomAction() did not find anything! ERROR: only "+found.size()+" possible symbols remaining!");
        }

    }

    /**
     * Mode 6 only: reruns markCrossings for each group, which refreshes every group's color index
     * as well as pairCount.
     */
    private void recountPairs()
    {
        if(config.mode == 6)
        {

            pairCount = 0;

            for(int i=0; i<symbolCount; i++)
            {
                if(markCrossings(i) > 1)
                {
                    pairCount++;
                }
            }
        }

    }

    /**
     * Mode 11 only: calls setGroup(rows) on every tile in layer 0; setupPlayField calls it on
     * every call, including after the first build.
     */
    private void updateDropTiles()
    {
        if(config.mode == 11)
        {
            for (int x=0; x<columns; x++)
            {
                for(int y=0; y<rows; y++)
                {
                    if (tiles[x][y][0] != null )
                    {
                        tiles[x][y][0].setGroup(rows);
                    }
                }
            }
        }
    }

    /**
     * Two passes over layer 0: the first finds the smallest tile count of any column, the second
     * collects every column with that count. E.g. counts 2, 0, 1, 0 give minimum 0 and candidates
     * 1 and 3. Some column always reaches the minimum, so the list is not empty while columns is
     * at least 1.
     */
    private int findLeastFilledColumn() // picks randomly among the emptiest columns
    {
        Vector indeces = new Vector();
        int min = 9999;
        int count=0;

        for(int x=0; x<columns; x++)
        {
            count=0;

            for(int y=0; y<rows; y++)
            {
                if(tiles[x][y][0] != null)
                {
                    count++;
                }
            }

            if(count < min)
            {
                min = count;
            }
        }

        for(int x=0; x<columns; x++)
        {
            count=0;

            for(int y=0; y<rows; y++)
            {
                if(tiles[x][y][0] != null)
                {
                    count++;
                }
            }

            if(count == min)
            {
                indeces.add(new Integer(x));
            }
        }

        return ((Integer)indeces.elementAt(MiscUtils.randomInt(0,indeces.size()-1))).intValue();
    }

// ------------------------------------------------------------------------------

    public GuiState getCell(int x, int y)
    {
        // Shifts tile coordinates past the border ring, so getCell(0,0) is the top-left interior
        // cell; valid for x from -1 to columns and y from -1 to rows.
        return mazeCells[x+1][y+1];
    }

    /**
     * Mode 10 hint: moves the two newest undoStack entries to the action queue, newest first; with
     * fewer than two entries it queues nothing. Setup pushes the tiles of each symbol one after
     * the other and a match removes both, so hints walk back through the placement order.
     */
    public void queueUndoPair()
    {
        if(undoStack.size() >= 2)
        {
            actionQueue.add( undoStack.remove(undoStack.size()-1) );
            actionQueue.add( undoStack.remove(undoStack.size()-1) );
        }
    }

    /**
     * Plays queued hint actions one after another; while auto solving, queues new hints when the queue runs empty.
     * @param deltaTime
     */
    public void updateActions(float deltaTime)
    {
        if(actionQueue.size() > 0)
        {

            // play one queued action each time actionDelay runs out
            actionDelay -= deltaTime;

            // While the delay is not used up nothing happens; the queue is checked again on the
            // next update.
            if(actionDelay <= 0.0f)
            {
                Tile first = (Tile)actionQueue.remove(0);

                // The first replayed tile of a pair becomes the selection, and the second, played
                // a second later, resolves it.
                onTileSelected(first);

                if(actionQueue.size() > 0)
                {
                    // Highlights the tile that plays next and restarts the one-second wait.
                    Tile next = (Tile)actionQueue.elementAt(0);
                    next.highlight(false);
                    actionDelay = 1.0f;

                    // In mode 7 the path from the just selected tile to the next one is drawn
                    // during the wait.
                    if(config.mode == 7)
                    {
                        TileConnection solution = pathFinder.findConnection(first.col,first.row,next.col,next.row);
                        if(solution != null)
                        {
                            first.setPath(solution);
                        }
                    }
                }
                else if(autoSolve && solved == false) //unleashed on empty action Queue.
                {
                    // new hints on empty queues
                    if(config.mode == 9)
                    {
                        // Modes 9 and 5 wait 1.5 and 0.6 seconds before the new hint plays; other
                        // modes leave the delay at or below zero, so its first tile fires on the
                        // next update.
                        actionDelay = 1.5f;
                    }
                    if(config.mode == 5)
                    {
                        actionDelay = 0.6f;
                    }
                    // If nextHint queues nothing, the queue stays empty and this method does
                    // nothing further, which ends auto solving.
                    nextHint();
                }
            }

        }
    }

    /**
     * Mode 6 treats a touch as the end of a drag; other modes turn the pixel position into a cell
     * and select its topmost visible tile.
     */
    public void onTouch(float x, float y)
    {
        int row = 0;
        int col = 0;

        if(config.mode == 6) // drag mode: releasing snaps dragged row and column to the grid
        {
            for(int x2=0; x2<columns; x2++)
            {
                tiles[x2][dragRow][0].snapToGrid();
            }
            for(int y2=0; y2<rows; y2++)
            {
                tiles[dragColumn][y2][0].snapToGrid();
            }
            // Resetting to zero also lifts the axis lock in onDrag.
            dragX = 0; dragRow = 0;
            dragY = 0; dragColumn = 0;

            // Dragging can move tiles next to others of their type, so the pair count is refreshed
            // after every release.
            recountPairs();
        }
        else
        {
            // Columns use adjustedWidth, e.g. at 180 pixels per column x 400 falls in column 2.
            col = (int)(x / LevelLogic.adjustedWidth);
            // Row 0 starts screenHeight/2 - panoHalfSize pixels down; e.g. screenHeight 700, panoHalfSize
            // 50, squareSize 64: y 428 gives (428-300)/64 = row 2. The cast truncates toward zero,
            // so a touch less than one square above or left of the field still maps to row or
            // column 0.
            row = (int)( (y-( screenHeight / 2.0f - LevelLogic.panoHalfSize )) / LevelLogic.squareSize);

            AfternoonTripGameView.logger.log(2,"GameLevel.onTouch() pixel x:"+x+", y:"+y+", panohalfsize y:"+LevelLogic.panoHalfSize+", SymbolSQUAREsize:"+LevelLogic.squareSize+", field x:"+col+", y:"+row);

            as_symbol:
            {
                if (col < 0 || col >= columns || row < 0 || row >= rows)
                {
                    // If user didn't touch actual symbol nevermind.
                    break as_symbol;
                }

                // Check all layers
                // If user hit top layer nevermind the other
                for (int z = 0; z < config.layers; z++)
                {
                    // Layers are tried from 0 upward because layer 0 lies on top; if every tile in
                    // the cell is missing or faded, the touch does nothing.
                    if (tiles[col][row][z] != null && tiles[col][row][z].getAlpha() >= 1)
                    {
                        onTileSelected(tiles[col][row][z]);
                        break as_symbol;
                    }
                }
            }
        }
    }

    /**
     * Moves a whole row sideways or a whole column up or down, wrapping tiles around the edge each
     * time the offset passes half a square. moveX and moveY are pixel steps added to the running
     * offsets, while absX and absY pick the row or column and drop events outside the board.
     */
    public void onDrag(float moveX, float moveY, float absX, float absY, float startX, float startY)
    {
        int row = 0;
        int col = 0;

        // absX and absY are the absolute pixels touched at moment of tracking
        col = (int)(absX / LevelLogic.adjustedWidth);
        row = (int)( (absY-(screenHeight / 2.0f - LevelLogic.panoHalfSize )) / LevelLogic.squareSize);

        if(col < 0 || col >= columns || row < 0 || row >= rows)
        {
            return;
        }

        touchCount++;

        // The axis with the larger step wins; a nonzero dragColumn blocks row drags until onTouch
        // resets it, and equal steps move nothing.
        if(dragColumn == 0 && Math.abs(moveX) > Math.abs(moveY) )
        {
            // The row is fixed only while no offset is pending, so a drag that wanders over other
            // rows keeps moving the first one.
            if(Math.abs(dragX) < 0.01f)
            {
                dragRow = row;
            }
            // Pixels become squares, e.g. 90 pixels at adjustedWidth 180 add 0.5.
            dragX = dragX + moveX / LevelLogic.adjustedWidth;

            for(int x2=0; x2<columns; x2++)
            {
                tiles[x2][dragRow][0].setTarget(x2+dragX, dragRow);
            }

            // Each pass shifts the row array by one column and takes that column out of dragX,
            // so dragX stays near zero; e.g. dragX 0.7 rounds to 1, the row rotates right once and
            // dragX becomes -0.3, and dragX 2.1 rotates it twice.
            int full = Math.round(dragX);
            while(Math.abs(full) > 0)
            {
                if(full > 0)
                {
                    Tile temp = tiles[columns-1][dragRow][0];

                    for(int x2=columns-1; x2>0; x2--)
                    {
                        tiles[x2][dragRow][0] = tiles[x2-1][dragRow][0];
                    }

                    tiles[0][dragRow][0] = temp;
                    dragX -= 1;

                    tiles[0][dragRow][0] = temp;
                    // The other tiles keep targets of their old index plus the old dragX, which
                    // equals their new index plus the reduced dragX, so only the wrapped tile
                    // needs a new target.
                    tiles[0][dragRow][0].setTarget(0+dragX, dragRow);
                    tiles[0][dragRow][0].snapToTarget();
                }
                else
                {
                    Tile temp = tiles[0][dragRow][0];

                    for(int x2=0; x2<columns-1; x2++)
                    {
                        tiles[x2][dragRow][0] = tiles[x2+1][dragRow][0];
                    }

                    dragX += 1;

                    tiles[columns-1][dragRow][0] = temp;
                    tiles[columns-1][dragRow][0].setTarget(columns-1+dragX, dragRow);
                    tiles[columns-1][dragRow][0].snapToTarget();
                }
                full = Math.round(dragX);
            }
        }
        else if(dragRow == 0 && Math.abs(moveX) < Math.abs(moveY) )
        {
            if(Math.abs(dragY) < 0.01f)
            {
                dragColumn = col;
            }
            // Vertical steps are measured in squareSize, the row height.
            dragY = dragY + moveY / LevelLogic.squareSize;

            for(int y2=0; y2<rows; y2++)
            {
                tiles[dragColumn][y2][0].setTarget(dragColumn, y2+dragY);
            }

            // Same wrap-around as for rows, e.g. dragY 1.6 rotates the column down twice and
            // leaves -0.4.
            int full = Math.round(dragY);
            while(Math.abs(full) > 0)
            {
                if(full > 0)
                {
                    Tile temp = tiles[dragColumn][rows-1][0];

                    for(int y2=rows-1; y2>0; y2--)
                    {
                        tiles[dragColumn][y2][0] = tiles[dragColumn][y2-1][0];
                    }
                    dragY -= 1;

                    tiles[dragColumn][0][0] = temp;
                    tiles[dragColumn][0][0].setTarget(dragColumn, 0+dragY);
                    tiles[dragColumn][0][0].snapToTarget();
                }
                else
                {
                    Tile temp = tiles[dragColumn][0][0];

                    for(int y2=0; y2<rows-1; y2++)
                    {
                        tiles[dragColumn][y2][0] = tiles[dragColumn][y2+1][0];
                    }
                    dragY += 1;

                    tiles[dragColumn][rows-1][0] = temp;
                    tiles[dragColumn][rows-1][0].setTarget(dragColumn, rows-1+dragY);
                    tiles[dragColumn][rows-1][0].snapToTarget();
                }
                full = Math.round(dragY);
            }
        }
    }

    /**
     * Builds the board once per instance: picks a grid that holds about difficulty_fields cells,
     * sets the static square sizes, chooses symbol ids and lays them out by mode. The field height
     * comes from panoHalfSize, so that must be set first. Later calls skip the build and only
     * refresh mode 6 pair counts or mode 11 drop groups.
     */
    public void setupPlayField(Context pContext, LevelGui pGUI, String tileSetPath) throws IOException
    {
        int t=0;

        if(setupDone == false)
        {
            setupDone = true;

            float fieldWidth = LevelLogic.playAreaWidth;
            float fieldHeight = LevelLogic.panoHalfSize*2.0f;
            int cellCount = 0;
            // Tries 3 to 8 rows and, for each, column counts from one below to two above what
            // square cells allow; the first fit with at least 95% of difficulty_fields cells that
            // is also a multiple of difficulty_repeats (not needed in mode 5) wins. With no fit,
            // the values for 8 rows and two extra columns remain.
            columns=1; rows=1;

            // pick something to fit x and y integer wise, while keeping squarepixels round amount
            for(int y = 3; y<=8; y++)
            {
                rows = y;

                for(int x = -1; x<=2; x++)
                {
                    // squareSize = panoHalfSize*2/rows and columns = fieldWidth/squareSize plus -1
                    // to 2. E.g. panoHalfSize 300, playAreaWidth 900, fieldCount 20, repeats 2: 3
                    // rows give 9 to 18 cells, fewer than 19 (95% of 20); 4 rows give squareSize
                    // 150 and 5 columns, 20 cells, accepted.
                    LevelLogic.squareSize = (fieldHeight / (float)rows);
                    columns = (int)(fieldWidth / LevelLogic.squareSize) + x;
                    // Columns are stretched or squeezed to fill the width exactly; in the example
                    // above 900/5 gives 180 pixels per column against 150 per row.
                    LevelLogic.adjustedWidth = fieldWidth / columns;
                    cellCount = columns * rows;

                    if(cellCount >= config.difficulty_fields*0.95f && (config.mode == 5 || cellCount % config.difficulty_repeats == 0) )
                    {
                        break;
                    }
                }

                // Repeats the inner test so a fit also ends the row loop.
                if(cellCount >= config.difficulty_fields*0.95f && (config.mode == 5 || cellCount % config.difficulty_repeats == 0) )
                {
                    break;
                }
            }
            // Only logs; the oversized grid is kept.
            if(cellCount > 1.2f*config.difficulty_fields)
            {
                AfternoonTripGameView.logger.log(1,"LevelLogic WARNING: very MANY FIELDS randomized: "+cellCount+", while only needed: "+config.difficulty_fields);
            }

            //initialize storage
            tiles = new Tile[columns][rows][config.layers];

            // The maze is generated before any tile exists, because mode 10 places its tiles in
            // the maze's dead ends.
            if(config.mode == 10)
            {
                generateMaze();
            }

            // Build type repeat array
            Vector types = new Vector();
            Vector original_ids = new Vector();

            if(config.mode == 8)
            {
                // Ids are x*16+y: x from 3 to 7 gives all 16 values of y, x from 11 to 15 only y
                // below inset, e.g. panoramaWidth 1280 gives inset 4. Collection stops at
                // Tile.count ids, and too few are only logged.
                int inset = config.panoramaWidth/64 - 16;

                for(int x=0; x<16; x++)
                {
                    for(int y=0; y<16; y++)
                    {
                        if(x >= 3 && (x < 8 || x >= 11) ) // skip columns of the texture that hold no symbols
                        {
                            if( x <= 8 || y < inset)
                                original_ids.add( new Integer(x*16+y));
                        }

                        if(original_ids.size() >= Tile.count)
                            break;
                    }
                    if(original_ids.size() >= Tile.count)
                    {
                        break;
                    }
                }

                if(original_ids.size() < Tile.count)
                {
                    AfternoonTripGameView.logger.log(0,"LevelLogic.setupPlayField) PLAYMODE_PUZZLE to few symbol_ids:"+original_ids.size()+", expected:"+Tile.count);
                }
            }
            else
            {
                // Every other mode uses the ids 0 to Tile.count-1.
                for(int a=0; a<Tile.count; a++) // full set of original ids from preloaded graphics file/array
                {
                    original_ids.add( new Integer(a) );
                }
            }

            // Each of the symbolCount ids appears once, then the first ten ids get a second copy,
            // so the list has one entry per cell over all layers and ten ids form pairs.
            // prepareSymbols needs at least symbolCount ids to exist.
            if(config.mode == 4)
            {
                int hidden = 10;
                pGUI.setTotalSymbols(20);
                symbolCount = (columns*rows*config.layers) - hidden;

                Vector randomizedSymbolIds = prepareSymbols(original_ids);

                for(t = 0; t<symbolCount; t++)
                {
                    types.insertElementAt(randomizedSymbolIds.elementAt(t),MiscUtils.randomInt(0,types.size()));
                }
                // extra copies of the first symbols, never at the very front
                for(t = 0; t<hidden; t++)
                {
                    types.insertElementAt(randomizedSymbolIds.elementAt(t),MiscUtils.randomInt(t+2,types.size()));
                }
            }
            else if(config.mode == 12)
            {
                // LevelSets fills types from the tile set at tileSetPath for columns*rows cells
                // with handoutCount 10.
                log.log(1,"setupPlayField for PLAYMODE_SETS");
                setsLogic = new LevelSets(pContext, log, tileSetPath );

                int handoutCount = 10;
                pGUI.setTotalSymbols(20);
                types = setsLogic.randomizeFewSets(types, columns*rows, handoutCount);
            }
            else
            {
                pGUI.setTotalSymbols(columns*rows*config.layers);

                // symbolCount is the cell count over all layers divided by difficulty_repeats and
                // rounded down; mode 5 rounds up because its grid need not divide evenly. E.g. 20
                // cells, one layer, repeats 3 give 6 ids, or 7 in mode 5, whose 21 entries leave
                // one unused by placement.
                float f = ((float)columns * (float)rows) * (float)config.layers;
                symbolCount = (int)( f  / (float)config.difficulty_repeats );
                if(config.mode == 5 && symbolCount < f/(float)config.difficulty_repeats)
                {
                    symbolCount++;
                }
                Vector randomizedSymbolIds = prepareSymbols(original_ids);

                // With more than one layer, ids from the second half are inserted only behind
                // every copy of the first half. Placement takes entries from the end and fills
                // layer 0 first, so a 4 by 4 board with 2 layers and repeats 2 puts ids at
                // positions 8 to 15 of the randomized list wholly in layer 0 and those at 0 to 7
                // in layer 1.
                int half = symbolCount/2;
                int offset = 0;
                for(t = 0; t<symbolCount; t++)
                {
                    if(t == half && config.layers > 1)
                    {
                        offset = config.difficulty_repeats * half;
                    }

                    for(int r=0; r<config.difficulty_repeats; r++)
                    {
                        types.insertElementAt( randomizedSymbolIds.elementAt(t), MiscUtils.randomInt(offset, types.size()) );
                    }
                }
            }

            // Randomly place each type x times
            int symbol = 0;

            if(config.mode == 9)
            {
                // Builds two identical halves: each left cell takes the last id, removes one more
                // copy of it from the list (recording the id in placed) and puts the same id mid
                // columns to the right. With an odd column count the last column stays empty.
                int mid = columns/2;
                Vector placed = new Vector();

                for(int y=0; y<rows; y++)
                {
                    for(int x=0; x<mid; x++)
                    {
                        log.log(2,"x:"+x+", y:"+y+", symbols_ids.size:"+types.size());
                        symbol = ((Integer)types.remove(types.size()-1)).intValue();

                        for(int b=0;b<types.size();b++)
                        {
                            if(((Integer)types.elementAt(b)).intValue() == symbol)
                            {
                                types.remove(b);
                                placed.add( new Integer(symbol) );
                                break;
                            }
                        }

                        tiles[x][y][0] = new Tile(symbol, x, y, 0, 0, false);
                        tiles[x+mid][y][0] = new Tile(symbol, x+mid, y, 0, 0, false);
                    }
                }

                pGUI.setTotalSymbols(20);
                int count = 10;

                // Alters ten still-matching mirror pairs: subMode 0 swaps the left tile for an id
                // from placed, rotating once if it equals the mirror's; other subModes rotate it.
                // The loop only ends after ten changes, so the left half must hold at least ten
                // cells.
                while (count > 0)
                {
                    // change a random tile that still matches its mirror
                    int x=MiscUtils.randomInt(0,mid-1);
                    int y=MiscUtils.randomInt(0,rows-1);
                    int mirrorType = tiles[x+mid][y][0].getType();
                    boolean mirrorRotated = tiles[x+mid][y][0].isRotated();

                    if (tiles[x ][y][0].getType() == mirrorType && tiles[x ][y][0].isRotated() == mirrorRotated)
                    {
                        if(config.difficulty_submode == 0 )
                        {
                            int newType = ((Integer)placed.remove(0)).intValue();

                            if (newType == mirrorType)
                            {
                                placed.add( new Integer(newType) );
                                newType = ((Integer)placed.remove(0)).intValue();
                            }

                            tiles[x][y][0] = new Tile(newType, x, y, 0, 0, false);
                        }
                        else
                        {
                            tiles[x][y][0].rotate();
                        }

                        count--;
                    }
                }

            }
            else if(config.mode == 10)
            {
                log.log(1,"setupPlayField for PLAYMODE_MAZE symbols:"+types.size());

                // Each id drawn from the end gets two tiles, each on a dead end found against the
                // board as filled so far, and both are pushed to undoStack; a spot is skipped when
                // findDeadEnd returns null.
                while(types.size() > 0)
                {
                   symbol = ((Integer)types.remove(types.size()-1)).intValue();

                   // remove other
                   for(int b=0;b<types.size();b++)
                   {
                       if(((Integer)types.elementAt(b)).intValue() == symbol)
                       {
                           types.remove(b);
                       }
                   }

                   for(int c=0; c<2; c++) // two spots for this symbol
                   {
                       Point p = findDeadEnd();
                       if(p != null)
                       {
                           tiles[p.x][p.y][0] = new Tile(symbol, p.x, p.y, 0, config.difficulty_submode, false);
                           undoStack.add( tiles[p.x][p.y][0] );
                       }
                   }
                }
            }
            else if(config.mode == 11)
            {
                log.log(1,"setupPlayField for PLAYMODE_PAIRS_DROP symbols:"+types.size());

                while(types.size() > 0)
                {
                   symbol = ((Integer)types.remove(types.size()-1)).intValue();

                   // remove other
                   for(int b=0;b<types.size();b++)
                   {
                       if(((Integer)types.elementAt(b)).intValue() == symbol)
                       {
                           types.remove(b);
                       }
                   }

                   int c = 0;
                   int totaltries = 0;
                   int column = 0;
                   int row = 0;
                   // Each copy starts at a random emptiest column and moves right, wrapping
                   // around, until a column's topmost empty slot is not directly under a tile of
                   // the same id. totaltries counts across both copies and stops at columns tries;
                   // a copy without a spot is left out.
                   while(c<2) // two spots for this symbol
                   {
                       //start at one of the emptiest columns

                       column = findLeastFilledColumn();
                       column--;
                       row = -1;

                       do
                       {
                           column++;
                           column = column % columns;
                           totaltries++;

                           for(int y=0; y<rows; y++)
                           {
                               if(tiles[column][y][0] == null)
                               {
                                   if(y==0 || tiles[column][y-1][0].getType() != symbol) //no same symbols directly under each other
                                   {
                                       row = y;
                                   }
                                   break;
                               }
                           }
                       }
                       while(row==-1 && totaltries < columns);

                       if(row != -1)
                       {
                           tiles[column][row][0] = new Tile(symbol, column, row, 0, config.difficulty_submode, false);
                       }
                       c++;
                   }
                }
            }
            else
            {
                for(int l=0; l<config.layers; l++)
                {
                    for(int y=0; y<rows; y++)
                    {
                        for(int x=0; x<columns; x++)
                        {
                            symbol = ((Integer)types.remove(types.size()-1)).intValue();

                            tiles[x][y][l] = new Tile(symbol, x, y, l, config.difficulty_submode, (config.mode == 3));
                        }
                    }
                }
            }

            // If crossings... also count for total difficulty
            if(config.mode == 6)
            {
                // Groups layer-0 tiles by type: a tile joins the first group whose first tile
                // shares its type, taking that group's next free slot, or else opens a new group
                // at index pairs.
                int pairs = 0;

                pairGrid = new Tile[symbolCount][config.difficulty_repeats];
                pGUI.setTotalSymbols(symbolCount);

                for(int y=0; y<rows; y++)
                {
                    for(int x=0; x<columns; x++)
                    {
                        boolean done = false;
                        int p = 0;
                        while(p<pairs && done == false)
                        {
                            if(pairGrid[p][0] != null && pairGrid[p][0].getType() == tiles[x][y][0].getType()) // add to existing entry
                            {
                                int r = 1;
                                while(r<config.difficulty_repeats)
                                {
                                    if(pairGrid[p][r] == null) // find next available spot in selected row
                                    {
                                        pairGrid[p][r] = tiles[x][y][0];
                                        break;
                                    }
                                    r++;
                                }
                                done = true;
                                break;
                            }
                            p++;
                        }

                        if(done == false) // no match or no entry at all found yet
                        {
                            pairGrid[pairs][0] = tiles[x][y][0];
                            pairs++;
                        }
                    }
                }
            }
            else if(config.mode == 7)
            {
                // Mode 7 hands the filled grid to Playfield, and makeSolvable runs before play
                // starts.
                pathFinder = new Playfield(log, tiles, columns, rows);
                pathFinder.makeSolvable();
            }

        }

        // level is restored/refilled
        if(config.mode == 6)
        {
            // Runs on every call, so a restored or refilled level gets fresh counts as well.
            recountPairs();
        }
        else if(config.mode == 11)
        {
            updateDropTiles();
        }
    }

    /**
     * Searches a free path through the maze, recursively.
     * @return true if the tile at bx,by can be reached from ax,ay
     */
    public boolean isPathFree(int ax, int ay, int bx, int by, int pcameFrom)
    {
        // pcameFrom names the side leading back to the caller (1 left, 2 up, 3 right, 4 down, 0
        // none), and that side is skipped. Only the step back is excluded, and since the maze is a
        // tree no other loop can lead back to a visited cell, so recursion ends. The target counts
        // as reached when it is the next cell through an open wall, whatever it holds; cells on
        // the way must be free.
        boolean success = false;
        log.log(2,"maze_isPathFree between: "+ax+","+ay+" and "+bx+","+by);

        // - CHECK LEFT
        if(pcameFrom != 1 && ax>0 && getCell(ax, ay).leftWall==false)
        {
            if (ax-1==bx && ay==by)
            {
                return true;
            }

            else if((tiles[ax-1][ay][0]==null || tiles[ax-1][ay][0].getAlpha()<1.0) &&
            isPathFree(ax-1, ay, bx, by, 3))
            {
                return true; // found recursively
            }
        }

        // - CHECK UP
        if(pcameFrom != 2 && ay>0 && getCell(ax, ay).topWall==false)
        {
            if (ax==bx && ay-1==by)
            {
                return true;
            }

            else if((tiles[ax][ay-1][0]==null || tiles[ax][ay-1][0].getAlpha()<1.0) &&
            isPathFree(ax, ay-1, bx, by, 4))
            {
                return true; // found recursively
            }
        }

        // - CHECK RIGHT
        if(pcameFrom != 3 && ax<columns-1 && getCell(ax+1, ay).leftWall==false)
        {
            if (ax+1==bx && ay==by)
            {
                return true;
            }

            else if((tiles[ax+1][ay][0]==null || tiles[ax+1][ay][0].getAlpha()<1.0) &&
            isPathFree(ax+1, ay, bx, by, 1))
            {
                return true; // found recursively
            }
        }

        // - CHECK DOWN
        if(pcameFrom != 4 && ay<rows-1 && getCell(ax, ay+1).topWall==false)
        {
            if (ax==bx && ay+1==by)
            {
                return true;
            }

            else if((tiles[ax][ay+1][0]==null || tiles[ax][ay+1][0].getAlpha()<1.0) &&
            isPathFree(ax, ay+1, bx, by, 2))
            {
                return true; // found recursively
            }
        }

        // success is never set, so a route not found above gives false.
        return success;
    }

    /**
     * Mode 7 hint: queues both tiles of the connection pathFinder.findAnyMatch reports, or only
     * logs when there is none.
     */
    public void addPathHint()
    {
        TileConnection solution = pathFinder.findAnyMatch();

        if(solution != null)
        {
            actionQueue.add(solution.tileA);
            actionQueue.add(solution.tileB);
        }
        else
        {
            log.log(1, "addPossibleShisenShoAction() none found!");
        }
    }

    /**
     * Calls fadeOut on every tile still in any layer, whether faded already or not.
     */
    public void fadeOutAllTiles()
    {
        for(int z =0; z<config.layers; z++)
        {
            for(int y = 0; y<rows; y++)
            {
                for(int x = 0; x<columns; x++)
                {
                    if(tiles[x][y][z] != null)
                    {
                        tiles[x][y][z].fadeOut();
                    }
                }
            }
        }

    }

    /**
     * True when some fully visible tile has another fully visible tile of its type anywhere,
     * covered or not; paths, mirrors and the bottom-row rule are not checked.
     */
    public boolean hasMatchingMove()
    {

        boolean result = false;

        for(int z =0; z<config.layers && result == false; z++)
        {
            // The label sits inside the layer loop, so the break leaves only the row loop, and the
            // result test in the layer loop's condition then ends the search.
            outer:
            for(int y = 0; y<rows; y++)
            {
                for(int x = 0; x<columns; x++)
                {
                    if(tiles[x][y][z] != null && tiles[x][y][z].getAlpha() >= 1.0f && findMatchingTile(tiles[x][y][z]) != null)
                    {
                        result = true;
                        break outer;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when a left-half tile differs in type or rotation from the tile columns/2 to its right;
     * empty left cells are skipped.
     */
    public boolean hasMismatchedMirror()
    {
        boolean result = false;
        int offset = columns/2;

        outer:
        for(int y=0; y<rows; y++)
        {
            for(int x=0; x<offset; x++)
            {
                if(tiles[x][y][0] != null )
                {
                    if(tiles[x][y][0].getType() != tiles[x+offset][y][0].getType() ||
                    tiles[x][y][0].isRotated() != tiles[x+offset][y][0].isRotated())
                    {
                        result = true;
                        break outer;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Delegates to setsLogic, which exists only after setupPlayField ran in mode 12;
     * countRemovedSetSymbols below has the same need.
     */
    public boolean hasSetHint()
    {
        return setsLogic.areSymbolsOfSetRemaining();
    }

    public int countRemovedSetSymbols()
    {
        return setsLogic.getRemovedSymbolCount();
    }

    /**
     * Sets the flag and queues the first hint; updateActions then requests each further hint when
     * its queue runs empty.
     */
    public void startAutoSolve()
    {
        autoSolve = true;
        nextHint();
    }

    /**
     * Queues a hint suited to the mode, then counts it and passes the new count to
     * listener.addElapsed even when nothing was queued.
     */
    public void nextHint()
    {
        switch(config.mode)
        {
            case 5:
                addSelectionHint();
                break;
            case 7:
                addPathHint();
                break;
            case 9:
                addMismatchedHint();
                break;
            case 10:
                queueUndoPair();
                break;
            default:
                addRandomPairHint();
                break;
        }

        hintCount++;

        listener.addElapsed(hintCount);
    }

}
