package com.pelmera.afternoontrip;

/**
 * Flags of one maze cell, as LevelLogic.generateMaze uses them: active (visited), visible (wall on
 * the cell's top side), pressed (wall on its left side), frame and index (the cell it was entered
 * from).
 */
public class GuiState
{
	final LevelLogic owner;

	boolean active = false;
	boolean visible = false;
	boolean pressed = false;
	int frame = 0;
	int index = 0;

	GuiState(LevelLogic owner)
	{
		this.owner = owner;
	}
}
