/*
 * Holds the per-cell state of the maze generator, one instance per cell, each tied to the
 * LevelLogic that created it.
 */
package com.pelmera.afternoontrip;

/**
 * Flags of one maze cell, as LevelLogic.generateMaze uses them: visited, the walls on its top and
 * left sides, and the cell it was entered from.
 */
public class GuiState
{
	final LevelLogic owner;

	boolean visited = false;
	boolean topWall = false;
	boolean leftWall = false;
	int fromX = 0;
	int fromY = 0;

	GuiState(LevelLogic owner)
	{
		this.owner = owner;
	}
}
