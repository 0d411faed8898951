/*
 * Extends MapLevelSet, which loads the level map in its constructor, and ties it to a
 * WorldMapScreen: the constructor registers itself as the screen's level list and reapplies the
 * remembered zoom. Touches go through handleTouch for pinching and hitsLevel for picking, and
 * chooseSelectedLevel then fixes the level to enter from the screen's selection. storeChecksum and
 * hasChecksumChanged are called as a pair around one level and share a static checksum.
 */
package com.pelmera.afternoontrip;

import android.content.Context;
import android.view.MotionEvent;

import com.pelmera.tools.Logger;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.SoundManager;

/**
 * The map's levels as the view uses them: loads the level map, hands it to the map screen, and
 * takes the map's touches (picking a level, pinch zoom) and the play button's choice.
 */
public class LevelController extends MapLevelSet
{
	/** Score checksum taken before the last level, compared after it. */
	private static String storedChecksum = null;
	/** The map's zoom, kept from one map to the next. */
	private static float zoom = 1;

	private final WorldMapScreen mapView;
	/** The map animates (plane, markers, pulses), so it is drawn every frame while shown. */
	boolean enabled = true;
	private MapLevel currentLevel = null;
	private float pinchDistance = 0;
	private float pinchZoom = 1;

	LevelController(Logger logger, PhoneAbilities settings, Context context, WorldMapScreen mapView, SoundManager sound, float screenHeight, String levelMapPath)
	{
		super(logger, context, levelMapPath);
		this.mapView = mapView;
		mapView.setLevelList(this);
		// setZoom returns the zoom it applied, and that value is kept in the static field so the
		// next LevelController starts from it.
		zoom = mapView.setZoom(zoom);
	}

	/** Two fingers zoom the map; returns the zoom then, or -1 for a touch the map did not take. */
	float handleTouch(MotionEvent event)
	{
		if (event.getPointerCount() < 2) {
			// Lifting a finger clears the baseline, so the next pinch starts from its own finger
			// distance.
			pinchDistance = 0;
			return -1;
		}
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		// The first two-finger event records the finger distance and the current zoom. Later
		// events scale that zoom by the ratio of distances, so fingers moving from 200 to 300
		// pixels apart ask for 1.5 times the starting zoom.
		if (pinchDistance <= 0) {
			pinchDistance = distance;
			pinchZoom = zoom;
		} else {
			zoom = mapView.setZoom(pinchZoom * distance / pinchDistance);
		}
		return zoom;
	}

	/** Picks the playable level nearest to the touched screen position; false if there is none. */
	boolean hitsLevel(float x, float y)
	{
		return mapView.pickLevelAt(x, y) != null;
	}

	boolean hasLevelInfo()
	{
		return mapView.getSelectedLevel() != null;
	}

	/** The play button: the level the map shows selected is the one to enter, when it can be played. */
	void chooseSelectedLevel()
	{
		currentLevel = mapView.updateSelectionInfo("") ? null : mapView.getSelectedLevel();
	}

	MapLevel getCurrentLevel()
	{
		return currentLevel;
	}

	/** Levels not yet done. */
	int getSymbolsTotal()
	{
		return readCount;
	}

	/** Levels that can be played now. */
	int getSymbolsFound()
	{
		return incompleteCount;
	}

	/** Keeps the score checksum before a level. */
	String storeChecksum()
	{
		storedChecksum = buildChecksum("User1");
		return storedChecksum;
	}

	/** After a level: whether the score checksum changed since storeChecksum. */
	boolean hasChecksumChanged()
	{
		// The result is false when no checksum was stored. Clearing the stored value means each
		// storeChecksum is compared only once.
		boolean changed = storedChecksum != null && !storedChecksum.equals(buildChecksum("User1"));
		storedChecksum = null;
		return changed;
	}
}
