/*
 * Draws a scrollable, zoomable world map and shades it by the sun's elevation for a clock it keeps
 * itself. Over the map it draws level icons, pulses, selection markers, a plane and an information
 * panel. updateClock rebuilds the four map meshes through drawShadedGrid, which samples
 * nightShade, and thus solarElevation, at every grid corner. setZoom and panBy maintain a clamped
 * scroll target that draw eases toward each frame. pickLevelAt turns a touch into map coordinates,
 * selects a level and aims the plane, and updateSelectionInfo builds the panel text. setLevelList
 * must be called before draw or pickLevelAt, since both walk levelList.
 */
package com.pelmera.afternoontrip;

import android.content.Context;
import android.util.FloatMath;

import com.pelmera.tools.Color;
import com.pelmera.tools.Font;
import com.pelmera.tools.GameView;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.HorizontalAlign;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.Rectangle;
import com.pelmera.tools.SoundManager;
import com.pelmera.tools.TextLabel;
import com.pelmera.tools.TextureManager;
import com.pelmera.tools.Vector2;
import com.pelmera.tools.VerticalAlign;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

/** Renders the world map with its levels, the plane and the selection panel */
public class WorldMapScreen {
	// constants
	public static final Vector2 originUv = new Vector2(576f/1024f, 256f/1024f);
	/**
	 * UV bounds of the tile repeated four times in the strip between the two map halves: 128 by
	 * 256 texels starting at originUv in a 1024-texel texture.
	 */
	public static final Vector2 originUvOffset = new Vector2(originUv.x + 128f/1024f, originUv.y + 256f/1024f);
	public static final Vector2 cloudUv = new Vector2(107f/1024f, 974f/1024f);
	public static final Vector2 iconUv = new Vector2(49f/1024f, 48f/1024f);
	public static final Vector2 cityUv = new Vector2(599f/1024f, 779f/1024f);
	public static final Vector2 shadowUv = new Vector2(24f/1024f, 14f/1024f);
	public static final Vector2 markerUvStart = new Vector2(0f, 1f*1024f/1024f);
	public static final Vector2 markerUv = new Vector2(64f/1024f, 960f/1024f);
	public static final Vector2 levelIconUv = new Vector2(0f, 592f/1024f);
	/**
	 * Size of one level-icon cell in the GUI texture; draw steps one cell right per
	 * difficulty_index and one cell down per reachedMedal from levelIconUv.
	 */
	public static final Vector2 glyphSize = new Vector2(32f/1024f, 40f/1024f);
	public static final Vector2 labelUv = new Vector2(66f/1024f, 983f/1024f);
	public static final Vector2 frameUv = new Vector2(107f/1024f, 1f);	
	private static final Vector2 pulseUvStart = new Vector2(344f/1024f, 639f/1024f);
	/**
	 * The pulse image is a 160 by 160 texel square starting at pulseUvStart.
	 */
	private static final Vector2 pulseUvEnd = new Vector2(pulseUvStart.x + 160f/1024f, pulseUvStart.y + 160f/1024f);
	public static final Vector2 selectedUv = new Vector2(140f/1024f, 900f/1024f);
	
	// rendering settings
	public static boolean showTiles = true;
	/**
	 * When true, draw writes each unfiltered level's modeCode next to its icon.
	 */
	public static boolean showLabels = false;
	/**
	 * Enables the night texture layer, per-frame clock refreshes and sun-based alpha on the day
	 * layer; when false the day layer is fully opaque and the shading is built only once after
	 * each resetClock.
	 */
	public static boolean nightMode = false;
	/**
	 * When true the clock runs from its own hour and minute, rebuilt at most every 0.05 time
	 * units, and minutes only advance while the plane is fast; when false the system time is read
	 * at most every 60 units.
	 */
	public static boolean liveClock = true;
	
	// variables
	private Logger logger = null;
	private Context context = null;
	private SoundManager sound = null;
	private Font font = null;
	private TextLabel labelSprite = null;
	private TextLabel markerSprite = null;
	private MapLevelSet levelList = null;
	private MapLevel selectedLevel = null;
	/**
	 * Panel text shown while a level is selected; updateSelectionInfo rebuilds it.
	 */
	private String selectionText = new String("select");
	private GuiMesh leftMap = null;
	private GuiMesh rightMap = null;
	private GuiMesh leftNightMap = null;
	private GuiMesh rightNightMap = null;
	/**
	 * Scroll values are map translations: maxScroll is the upper limit and minScroll the more
	 * negative one. The constructor's setZoom call replaces these defaults, and its panBy clamps
	 * the starting targets into the new range.
	 */
	private float maxScrollX = 0f, minScrollX = -2048f, targetX = 0.53f*minScrollX;
	/**
	 * draw translates by displayX/Y, which trail targetX/Y by easing.
	 */
	private float displayX = maxScrollX;
	private float maxScrollY = 0f, minScrollY = -1024f, targetY = 0.37f*minScrollY;
	private float displayY = maxScrollY;
	private float screenWidth = 900f;
	private float screenHeight = 700f;
	/**
	 * Initial clock values. updateClock overwrites year, month, gmtOffset and daylightAdjust, and
	 * also day, hour and minute when liveClock is off; with liveClock on, hour and minute advance
	 * from these starting values.
	 */
	private int hour = 3;
	private int minute = 0;
	private int gmtOffset = 1;
	private int daylightAdjust = 1;
	private int year = 2011;
	private int month = 12;
	private int day = 9;
	/**
	 * Starts far in the past so the elapsed-time check in the first updateClock call passes;
	 * resetClock restores this value.
	 */
	private float lastClockUpdate = -999f; // force update
	private boolean clockInitialized = false;
	private Bird plane = null;
	/**
	 * inverseZoom is kept as the reciprocal so markers, icons and the plane can be sized by it and
	 * keep a constant size on screen.
	 */
	private float zoom = 1f;
	private float inverseZoom = 1f/zoom;
	// GUI elements
	private Rectangle panelBox = null;
	private Rectangle collapsedBox = null;
	private Rectangle expandedBox = null;
	
	/**
	 * setZoom runs before the plane and meshes exist, which works because it and panBy only touch
	 * zoom and scroll fields; font must be non-null because both labels are created from it.
	 */
	public WorldMapScreen(Logger logger, PhoneAbilities abilities, Context context, SoundManager sound, Font font, float screenWidth, float screenHeight)
	{
		this.logger = logger;
		this.context = context;
		this.sound = sound;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setZoom(this.zoom); // recalculates scroll limits
		this.plane = new Bird();
		this.font = font;

		this.labelSprite = this.font.createLabel(this.logger, null, abilities);
		this.markerSprite = this.font.createLabel(this.logger, null, abilities);
		
		// text label for the selected level info
		this.labelSprite.setColor(1, 1, 1, 1);
		this.labelSprite.setPosition(500, 300);
		this.labelSprite.setUniformScale(1);
		this.labelSprite.setHAlign(HorizontalAlign.Left);
		this.labelSprite.setVAlign(VerticalAlign.Bottom);
		this.labelSprite.setOrigin(-0.45f*screenWidth, -0.45f*screenHeight, 0.95f);
		
		this.markerSprite.setColor(1, 1, 1, 1);
		this.markerSprite.setPosition(100, 100);
		// The negative y scale counters the y flip that draw applies to the map matrix, in which
		// this label is drawn.
		this.markerSprite.setScale(0.75f, -0.75f);
		this.markerSprite.setHAlign(HorizontalAlign.Center);
		this.markerSprite.setVAlign(VerticalAlign.Bottom);
		
		this.leftMap = new GuiMesh(logger, abilities);
		this.leftNightMap = new GuiMesh(logger, abilities);
		this.rightMap = new GuiMesh(logger, abilities);
		this.rightNightMap = new GuiMesh(logger, abilities);
		// 80 quads is the left side's full grid: 6x8 boxes for the first texture part, four 1x2
		// strip tiles and 3x8 for the rest, which is 48 + 8 + 24; the right side is 8x8 = 64.
		this.leftMap.setupArray(80); // prepare: 8*10
		this.leftNightMap.setupArray(80);
		this.rightMap.setupArray(64); // prepare: 8*8
		this.rightNightMap.setupArray(64);
		
		// a GUI panel for displaying the current level and its information
		this.collapsedBox = new Rectangle(0.2f*screenWidth, 0.22f*screenHeight, 0f, 0f);
		float collapsedWidth = 0.8f*screenWidth*(0.4140625f*AfternoonTripGameView.guiTextureId/1280f);
		// The collapsed panel is half as high as it is wide.
		float collapsedHeight = 0.5f*collapsedWidth;
		this.collapsedBox.x2 = this.collapsedBox.x1 + collapsedWidth;
		this.collapsedBox.y2 = this.collapsedBox.y1 + collapsedHeight;
		// The expanded box starts at the left margin, a quarter of the collapsed height lower, and
		// is 1.33 times the collapsed size in each direction.
		this.expandedBox = new Rectangle(-0.45f*screenWidth, collapsedBox.y1-collapsedHeight*0.25f, 0f, 0f);
		this.expandedBox.x2 = this.expandedBox.x1 + 1.33f*collapsedWidth;
		this.expandedBox.y2 = this.expandedBox.y1 + 1.33f*collapsedHeight;
		// initialize the moving panel box (for animation purposes)
		this.panelBox = new Rectangle(this.expandedBox);
		// A factor of -0.5 moves the start box away from collapsedBox rather than toward it, so
		// the first frames of draw slide the panel into place.
		this.panelBox.lerp(this.collapsedBox, -0.5f);
	}

	/** Calculate the elevation of the sun in degrees at the given longitude and latitude
	 *  for the given local date and time
	 */
	private float solarElevation(float longitudeDegrees, float latitudeDegrees, int timeZoneGMT,
			int localHour, int localMinute, int daylightAdjustmentHours,
			int currentYear, int currentMonth, int currentDay)
	{
		// Example: 14:30 local at GMT+1 with daylight saving gives 14.5 - 1 - 1 = 12.5 universal
		// hours.
		float universalHours = localHour + localMinute/60f - timeZoneGMT - daylightAdjustmentHours;
		float year;
		float month;
		// January and February count as months 10 and 11 of the previous year, and March becomes
		// month 0.
		if(currentMonth > 2){
			year = currentYear;
			month = currentMonth - 3;
		}else{
			year = currentYear - 1;
			month = currentMonth + 9;
		}
		// Fractional day of the month: 12.5 universal hours on day 9 gives 9.5208.
		float day = universalHours/24f + currentDay;
		// time in julian centuries
		float t = (FloatMath.floor(month*30.6f + 0.5f) + day + FloatMath.floor((year - 1976f)*365.25f) - 8707.5f) / 36525f;
		float meanAnomaly = normalizeDegrees(357.528f + 35999.05f*t);
		float centerMain = 1.915f*FloatMath.sin(0.017453333f*meanAnomaly);
		float center = FloatMath.sin(meanAnomaly*2f*0.017453333f)*0.02f + centerMain;
		float eclipticLongitude = normalizeDegrees(280.46f + 36000.77f*t + center);
		float rightAscension = eclipticLongitude - 2.466f*FloatMath.sin(2f*eclipticLongitude*0.017453333f)
			+ 0.053f*FloatMath.sin(4f*eclipticLongitude*0.017453333f);
		float greenwichHourAngle = normalizeDegrees(universalHours*15f - 180f - center + eclipticLongitude - rightAscension);
		float declination = (float)(Math.atan(Math.tan((23.4393f - t*0.013f)*0.017453333f)
			* FloatMath.sin(0.017453333f*rightAscension)) * 57.29564666748047);
		// The observer's longitude shifts the Greenwich hour angle, and the sum is wrapped into
		// -180..180.
		float hourAngle = wrapDegrees(greenwichHourAngle + longitudeDegrees);
		float sinProduct = FloatMath.sin(0.017453333f*latitudeDegrees)*FloatMath.sin(0.017453333f*declination);
		float cosLatitude = FloatMath.cos(0.017453333f*latitudeDegrees);
		// cos(hourAngle + 180) equals -cos(hourAngle), so this is the usual sin(lat)sin(dec) +
		// cos(lat)cos(dec)cos(hourAngle); the result is in degrees, from -90 to 90.
		return (float)Math.asin(sinProduct
			- FloatMath.cos(declination*0.017453333f)*cosLatitude*FloatMath.cos((hourAngle + 180f)*0.017453333f)) * 57.295647f;
	}
	
	private float normalizeDegrees(float x)
	{
		// Uses floor so negative angles wrap too: -30 becomes 330 and 725 becomes 5.
		return x - FloatMath.floor(x/360f)*360f;
	}
	
	private float wrapDegrees(float degrees)
	{
		// The result lies in (-180, 180]: 270 becomes -90, while 180 stays 180.
		float x = normalizeDegrees(degrees);
		if(x > 180f){
			x = x - 360f;
		}
		return x;
	}
	
	/** Brightness (0..1) of the map at the given map position */
	private float nightShade(float mapX, float mapY)
	{
		// Map pixels convert linearly to geography: x 0 gives longitude -125 and x 2176 gives 154;
		// y 0 gives latitude 76 and y 1024 gives -56.
		float longitudeSpan = 279f;
		float longitudeLeftmost = -125f;
		float latitudeTop = 76f;
		float latitudeBottom = -56f;
		float pixelWidth = 2048+128;
		float pixelHeight = 1024;
		float longitude = longitudeLeftmost + mapX/pixelWidth*longitudeSpan; 
		float latitude = latitudeTop + mapY/pixelHeight*(latitudeBottom-latitudeTop); 
		float shade = (solarElevation(longitude, latitude, this.gmtOffset, this.hour, this.minute, this.daylightAdjust, this.year, this.month, this.day)/25f);
		// Elevation / 25 + 0.333, clamped: about -8.3 degrees or lower gives 0, the horizon gives
		// 0.333, and about 16.7 degrees or higher gives 1.
		shade = MiscUtils.clampFloat(shade+0.333f, 0, 1);
		return shade;
	}
	
	/** Adds a grid of quads over the given area, shaded by the sun at each corner */
	private void drawShadedGrid(GuiMesh mesh, boolean dayLayer, float left, float top, float z, float right, float bottom,
			float leftOrigUv, float topOrigUv, float rightOrigUv, float bottomOrigUv, float xAmount, float yAmount)
	{
		// calculate per gridbox growth in texture space
		float widthOrigUv = rightOrigUv - leftOrigUv;
		float heightOrigUv = bottomOrigUv - topOrigUv;
		float widthDestination = right - left;
		float heightDestination = bottom - top;
		float boxWidth = widthDestination / xAmount;
		float boxHeight = heightDestination / yAmount;
		// render gridboxes
		for(float y=top; y < bottom; y += boxHeight)
		{
			for(float x=left; x < right; x += boxWidth)
			{
				float nextX = x+boxWidth, nextY = y+boxHeight;
				// interpolate texturespace from screen position
				float leftUv = leftOrigUv + widthOrigUv * (x-left)/widthDestination;
				float topUv = topOrigUv + heightOrigUv * (y-top)/heightDestination;
				float rightUv = leftOrigUv + widthOrigUv * (nextX-left)/widthDestination;
				float bottomUv = topOrigUv + heightOrigUv * (nextY-top)/heightDestination;
				// calculate and set ambience shade
				float ambientTopLeft = nightShade(x, y);
				float ambientTopRight = nightShade(nextX, y);
				float ambientBottomLeft = nightShade(x, nextY);
				float ambientBottomRight = nightShade(nextX, nextY);
				if(dayLayer){
					if(!nightMode){ // fully lit without night mode
						ambientTopRight = ambientTopLeft = ambientBottomLeft = ambientBottomRight = 1f;
					}
					// A day quad is skipped only when all four corners are fully dark; the night
					// layer has a quad there because its sum is below 4.
					if((ambientTopLeft+ambientTopRight+ambientBottomLeft+ambientBottomRight) > 0f){
						mesh.addQuad(x, y, z, nextX, nextY, leftUv, topUv, rightUv, bottomUv);
						// Corner colours are passed clockwise from top-left: top-left, top-right,
						// bottom-right, bottom-left.
						mesh.setCornerColors(new Color(1, 1, 1, ambientTopLeft), new Color(1, 1, 1, ambientTopRight), new Color(1, 1, 1, ambientBottomRight), new Color(1, 1, 1, ambientBottomLeft));
					} // else no need to render
				}else{
					// only boxes that are not fully lit
					if((ambientTopLeft+ambientTopRight+ambientBottomLeft+ambientBottomRight) < 4f){
						mesh.addQuad(x, y, z, nextX, nextY, leftUv, topUv, rightUv, bottomUv);
						mesh.colorLastQuad(1f, 1f, 1f, 1f);
					}
				}

			}
		}
	}
	
	/** Text line with the best or the estimated time of a level */
	public static String describeLevelTime(MapLevel levelData)
	{
		if(levelData.reachedMedal > 0) return "\nYour best time: " + MiscUtils.formatTime(levelData.bestTime,  true) + "min";
		else return "\nEstimated time: " + MiscUtils.formatTime((int)((levelData.target3max + levelData.target1max)/2f),  true) + "min";
	}
	
	/** Best or estimated time of a level
	 */
	public static String formatLevelTime(MapLevel levelData)
	{
		if(levelData.reachedMedal > 0) return MiscUtils.formatTime(levelData.bestTime,  true);
		else return MiscUtils.formatTime((int)((levelData.target3max + levelData.target1max)/2f),  true);
	}
	
	/**
	 * Does nothing until the interval since the last rebuild exceeds the threshold. It then
	 * refreshes the clock fields and regenerates all four map meshes from them.
	 */
	private void updateClock(float time, float deltaTime)
	{
		float nextClockUpdateTime = 0.05f;
		if(!liveClock) nextClockUpdateTime = 60f;
		float timePassed = time-lastClockUpdate;
		if(timePassed > nextClockUpdateTime){
			lastClockUpdate = time;
			// update clock
			Calendar today = Calendar.getInstance();
			this.year = today.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so adding 1 gives the 1..12 range whose March test
			// solarElevation relies on.
			this.month = 1 + today.get(Calendar.MONTH);
			if(liveClock){
				// the clock runs fast while the plane is flying
				if(plane.isFast()) this.minute = (int)(timePassed*275.3623f + this.minute);
				// Once minute reaches 60 it restarts at 0 and hour rises by one, whatever the
				// amount over 60; after hour 23, day rises, and past 27 it wraps to 0.
				if(this.minute >= 60){
					this.minute = 0;
					this.hour++;
					if(this.hour >= 24) {
						this.hour = 0;
						this.day++;
						if(this.day > 27){
							this.day = 0;
						}
					}
				}
			} else{
				this.day = today.get(Calendar.DAY_OF_MONTH);
				this.hour = today.get(Calendar.HOUR_OF_DAY);
				this.minute = today.get(Calendar.MINUTE);
			}
			TimeZone currentTimeZone = today.getTimeZone();
			if(currentTimeZone.inDaylightTime(today.getTime())){
				this.daylightAdjust = 1;
			}else{
				this.daylightAdjust = 0;
			}

			// Integer division truncates toward zero, so a +5:30 zone gives 5 and a -3:30 zone
			// gives -3.
			this.gmtOffset = currentTimeZone.getRawOffset()/1000/60/60; // in hours, without daylight saving (daylightAdjust)
			if(!liveClock) this.logger.log(1, "setupWorldMapMeshes with " + this.year + "-" + this.month + "-" + this.day + " " + this.hour + ":" + this.minute + " GMT" + this.gmtOffset + ", DaylightAdjustment:" + this.daylightAdjust);
			
			// Each mesh is begun before its grids are added and uploaded with createVbos only
			// after all of them, the same sequence draw uses for its shared mesh.
			this.leftMap.begin();
			this.rightMap.begin();
			this.leftNightMap.begin();
			this.rightNightMap.begin();

			// left texture
			drawShadedGrid(this.leftMap, true, 0, 0, 0.3f, 710, 1024, 0, 0, 710f/1024f, 1, 6, 8);
			drawShadedGrid(this.leftNightMap, false, 0, 0, 0.3f, 710, 1024, 0, 0, 710f/1024f, 1, 6, 8);
			// four tiles in between
			for(int y=0; y < 4; y++){
				drawShadedGrid(this.leftMap, true, 710, 256*y, 0.3f, 710+128, 256*(y+1), originUv.x, originUv.y, originUvOffset.x, originUvOffset.y, 1, 2);
				drawShadedGrid(this.leftNightMap, false, 710, 256*y, 0.3f, 710+128, 256*(y+1), originUv.x, originUv.y, originUvOffset.x, originUvOffset.y, 1, 2);
			}
			// rest of the left texture
			drawShadedGrid(this.leftMap, true, 710+128, 0, 0.3f, 1024+128, 1024, 710f/1024f, 0, 1f*1024f/1024f, 1, 3, 8);
			drawShadedGrid(this.leftNightMap, false, 710+128, 0, 0.3f, 1024+128, 1024, 710f/1024f, 0, 1f*1024f/1024f, 1, 3, 8);
			// right texture
			drawShadedGrid(this.rightMap, true, 1024+128, 0, 0.3f, 2048+128, 1024, 0, 0, 1, 1, 8, 8);
			drawShadedGrid(this.rightNightMap, false, 1024+128, 0, 0.3f, 2048+128, 1024, 0, 0, 1, 1, 8, 8);
			// upload the meshes
			this.leftMap.createVbos();
			this.rightMap.createVbos();
			this.leftNightMap.createVbos();
			this.rightNightMap.createVbos();
		}
	}
	
	/** Set the clamped zoom and recalculate the scroll limits for it */
	public float setZoom(float zoom)
	{
		float minZoom = this.screenHeight / 1024f;
		if(zoom < minZoom) zoom = minZoom;
		else if(zoom > 1.5f) zoom = 1.5f;
		this.zoom = zoom;
		this.inverseZoom = 1f/this.zoom;
		this.maxScrollX = -this.screenWidth/2f;
		this.maxScrollY = -this.screenHeight/2f;
		this.maxScrollX = this.maxScrollX/this.zoom;
		this.maxScrollY = this.maxScrollY/this.zoom;
		this.minScrollX = -(1024f+1024f+(128f)) - this.maxScrollX;
		this.minScrollY = -(1024f+0f+(0f)) - this.maxScrollY; // restricted to what's shown
		panBy(0f, 0f);
		return zoom;
	}
	
	public MapLevel getSelectedLevel()
	{
		return this.selectedLevel;
	}
	
	/** Select the available level closest to the touched screen position */
	public MapLevel pickLevelAt(float x, float y)
	{
		MapLevel nearest = null, ourLevel;
		float ourDistance;
		float nearestDistance = 9999.9f;
		int nearestIndex = -1;
		MapLevel previousSelection = this.selectedLevel;
		// project the touch position onto the map
		float touchedMapX = this.screenWidth/2f + (x - this.screenWidth/2f)/this.zoom; // pixel dimensions touched and number of world pixels differ due to zoom
		float touchedMapY = this.screenHeight/2f + (y - this.screenHeight/2f)/this.zoom;
		// Example: at zoom 1 with displayX equal to maxScrollX (-450), a touch at x 450 maps to
		// map x 450 - (-450 + 450) = 450.
		float mapX = touchedMapX - (this.displayX - this.maxScrollX*this.zoom);
		float mapY = touchedMapY - (this.displayY - this.maxScrollY*this.zoom);
		// find nearest
		for(int n=0; n < this.levelList.locationCount; n++)
		{
			ourLevel = levelList.getLevel(n);
			// Every level's markerShown flag is cleared here, so only the newly picked level shows the
			// selection marker.
			ourLevel.markerShown = false;
			// Levels that the filter filters out cannot be picked; locked ones can, to say so.
			if(!ourLevel.filteredOut){
				float distanceX = ourLevel.mapX -  mapX;
				float distanceY = ourLevel.mapY -  mapY;
				ourDistance = FloatMath.sqrt((distanceX*distanceX)+(distanceY*distanceY));
				
				if(ourDistance < nearestDistance){
					nearest = ourLevel;
					nearestDistance = ourDistance;
					nearestIndex = n;
				}
			}
		}
		// flag found level as selected, or clear the selection
		if(nearest != null) this.selectedLevel = nearest;
		MapLevel result = null;
		// The threshold is in map units, so at zoom 1.5 it spans 45 screen pixels.
		if(nearestIndex >= 0 && nearestDistance < 30)
		{
			this.selectedLevel.markerShown = true;
			GameView.logger.log(2,
				"MapRenderer.getTouchedMapField() nearest:" + nearestIndex + " from MapScroll_Current x:" + (this.displayX - this.maxScrollX) + ", y:" + (this.displayY - this.maxScrollY) + ". " +
				"pixel_touched x:" + touchedMapX + ", y:" + touchedMapY + ". " + 
				"map_touched_x:" + mapX + ", y:" + mapY);

			// The empty, non-null argument makes the panel text begin with a blank line; a true
			// result means the level is unavailable, so the plane is not retargeted and no sound
			// plays.
			if(!updateSelectionInfo("")) { // level available
				this.plane.setTarget(this.selectedLevel.mapX, this.selectedLevel.mapY);
				// The sound only plays when the selection moves to a different level.
				if(previousSelection != this.selectedLevel) sound.playResource(R.string.airplane);
				result = this.selectedLevel;
			}
		} else {
			// nothing close enough - clear selection
			this.selectedLevel = null;
		}
		return result;
	}
	
	/** The selection is kept as the same level of the new list. */
	public void setLevelList(MapLevelSet list)
	{
		this.levelList = list;
		MapLevel previous = this.selectedLevel;
		this.selectedLevel = null;
		for(int n=0; previous != null && n < list.locationCount; n++)
			if(list.getLevel(n).levelName.equals(previous.levelName)) this.selectedLevel = list.getLevel(n);
		if(this.selectedLevel != null) this.selectedLevel.markerShown = true;
	}
	
	/** Draws the world map, the level markers, the plane and the selection panel */
	public void draw(TextureManager textures, GL10 gl, GuiMesh mesh, float time, float timeDelta, boolean panelExpanded) throws Exception
	{
		  // Exponential easing at 10% per frame: a 100-pixel jump leaves 90, then 81, and gets
		  // within 10 pixels after about 22 frames.
		  displayX = displayX*0.9f + 0.1f*targetX;  // scroll drawboard
		  displayY = displayY*0.9f + 0.1f*targetY;
	
		  // Without nightMode the shading is built once after each resetClock; with it updateClock
		  // is called every frame and throttles itself.
		  if(!this.clockInitialized || nightMode){ updateClock(time, timeDelta); clockInitialized = true; } // update sun shading
		  
		  gl.glPushMatrix(); // draw map
		  // Markers, icons and the plane are sized with inverseZoom inside this matrix so their
		  // on-screen size does not change with zoom.
		  gl.glScalef(1f*this.zoom, -1f*this.zoom, 1f);
		  gl.glTranslatef(this.displayX, this.displayY, 0);

		  if(showTiles){
			    // draw map textures
			  	if(nightMode){
					  	// The night layer is drawn opaque with blending off, and the day layer
					  	// drawn after it with blending on fades over it by its corner alpha.
					  	gl.glDisable(GL10.GL_BLEND);
					    textures.bindNamedTexture(gl, "gui/worldmap_2048x1024_left_night.jpg");
						// These parameters are set after every bind because glTexParameterf
						// affects only the currently bound texture.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
						// At exactly zoom 1 nearest filtering keeps texels sharp; any other zoom
						// uses linear filtering, with mipmaps when minifying.
						if(this.zoom == 1){ 			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
								gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST); 
						}else{ 	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
								gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
						}
					    leftNightMap.draw(gl);
					    textures.bindNamedTexture(gl, "gui/worldmap_2048x1024_right_night.jpg");
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
						if(this.zoom == 1){			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
								gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
						}else{ 	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST); 
								gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
						}
					    rightNightMap.draw(gl);
					  	gl.glEnable(GL10.GL_BLEND);
			  	}
			    textures.bindNamedTexture(gl, "gui/worldmap_2048x1024_left.jpg");
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				if(this.zoom == 1){			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST); 
				}else{ 		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST); 
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
				}
			    leftMap.draw(gl);
			    textures.bindNamedTexture(gl, "gui/worldmap_2048x1024_right.jpg");
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				if(this.zoom == 1){			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST); 
				}else{		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST); 
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
				}
			    rightMap.draw(gl);
		  }
		    // draw level indicators
			gl.glEnable(GL10.GL_BLEND);

			// All overlay quads in this pass sample the GUI texture.
			textures.bindNamedTexture(gl, "gui/texture_gui.png");
			mesh.begin();
		    // now display the levels
		    for(int n=this.levelList.locationCount-1; n >= 0; n--)
		    {
		    	MapLevel drawLevel = this.levelList.getLevel(n);
		    	
		    	// fade the selection marker in or out
		    	if(drawLevel.markerShown){
		    		// markerFade moves 10% per frame toward 1 while
		    		// markerShown and toward 0 otherwise.
		    		drawLevel.markerFade = drawLevel.markerFade*0.9f+0.1f;
		    	}else{
		    		drawLevel.markerFade = drawLevel.markerFade*0.9f;
		    	}
		    	// expanding pulse around a flagged level
		    	if(drawLevel.flagged && drawLevel.pulsePhase > 0 && !drawLevel.filteredOut){
		    		// The pulse size is 80 times the fractional part of pulsePhase/25.128, so it
		    		// grows repeatedly from 0 to 80 while its alpha falls from 0.8 to 0. At
		    		// pulsePhase 12.564 the size is 40 and the alpha 0.4.
		    		float flashSize = 80f*(drawLevel.pulsePhase/25.128f % 1f); 
		    		mesh.addCenteredQuad(drawLevel.mapX, drawLevel.mapY, 0.4f, flashSize*this.inverseZoom, pulseUvStart.x, pulseUvStart.y, pulseUvEnd.x, pulseUvEnd.y);
		    		float flashAlpha = 0.8f*(1f-flashSize/80f);

		    		mesh.colorLastQuad(1, 1, 1, flashAlpha); 
		    	}
		    	if(drawLevel.markerFade > 0) // rotating selection marker
		    	{
		    		// The marker grows with markerFade up to 24 map units divided by zoom, and its
		    		// angle is time * 40.
		    		float quadSize = 24f*drawLevel.markerFade*this.inverseZoom;
		    		mesh.addRotatedQuad(drawLevel.mapX, drawLevel.mapY, 0.4f, quadSize, time*40f, markerUvStart.x, markerUvStart.y, markerUv.x, markerUv.y);
		    		mesh.colorLastQuad(1, 1, 1, 1);
		    	}
		    	// level icon by difficulty and medal
		    	float glyphUvx = levelIconUv.x + glyphSize.x*drawLevel.difficulty_index;
		    	float glyphUvy = levelIconUv.y + glyphSize.y*drawLevel.reachedMedal;
		    	// The icon spans 32 by 40 map units divided by zoom, from mapY - 34.5 to mapY +
		    	// 5.5, matching the 32 by 40 texel cell.
		    	mesh.addQuad(drawLevel.mapX-16f*this.inverseZoom, drawLevel.mapY-34.5f*this.inverseZoom, 0.4f, drawLevel.mapX+16f*this.inverseZoom, drawLevel.mapY + 5.5f*this.inverseZoom, 
		    			glyphUvx, glyphUvy, glyphUvx+glyphSize.x, glyphUvy+glyphSize.y);
		    	// flagged levels are lit (and blink while pulsing), others are dimmed
		    	if(drawLevel.flagged && !drawLevel.filteredOut){
			    	// A flagged level with no running pulse is drawn fully lit without blinking.
			    	if(drawLevel.pulsePhase <= 0){
			    		mesh.colorLastQuad(1f,1f,1f, 1f);
			    	}else{
				    	// pulsePhase advances only here, while the level is flagged and unselected.
				    	// The grey level swings between 0.5 and 1.
				    	drawLevel.pulsePhase += 4f*timeDelta;
				    	float grey = 0.75f + 0.25f*FloatMath.sin(drawLevel.pulsePhase);
			    		mesh.colorLastQuad(grey, grey, grey, 1f);
			    	}
		    	}else
		    		mesh.colorLastQuad(1f*0.15f, 1f*0.15f, 1f*0.15f, 0.75f);
		    }
			// level labels
		    if(showLabels){
			    for(int n=0; n < this.levelList.locationCount; n++)
			    {
			    	MapLevel drawLevel = this.levelList.getLevel(n);
			    	if(!drawLevel.filteredOut){
			    		// The label is offset 2 units left of the level point and 19 units along y
			    		// from it.
			    		this.markerSprite.setOrigin(drawLevel.mapX-2f, drawLevel.mapY-19f, 0.45f);
			    		this.markerSprite.buildDynamicMesh(drawLevel.modeCode, mesh, 0, 9999);
			    	}
			    }
		    }
			// display the airplane
		    this.plane.update(timeDelta);
		    this.plane.draw(mesh, this.inverseZoom);
			mesh.createVbos();
			mesh.draw(gl); //draw quad triangle buffers
		    gl.glPopMatrix();
		    
		    mesh.begin();
		    
		    // display the panel, expanded while a side panel is open
		    if(panelExpanded) this.panelBox.lerp(this.expandedBox, 0.15f);
		    else this.panelBox.lerp(this.collapsedBox, 0.15f);
		    // v runs from 1023/1024 down to 811/1024, the reverse of the y order, so the panel
		    // image is flipped against the quad.
		    mesh.addQuad(this.panelBox.x1, this.panelBox.y1, 0.95f, this.panelBox.x2, this.panelBox.y2, 583f/1024f, 1023f/1024f, 1007f/1024f, 811f/1024f);
		    mesh.colorLastQuad(1, 1, 1, 1);
		    String selectButtonString = context.getResources().getString(R.string.button_label_select_level);
		    // Until a level is selected the panel shows the localized select prompt.
		    if(this.selectedLevel != null){
			    selectButtonString = selectionText;
		    }
		    this.labelSprite.buildDynamicMesh(selectButtonString, mesh, 0, 9999);
			mesh.createVbos();
			mesh.draw(gl); //draw quad triangle buffers
	}
	
	/** Update the selection text; returns true if the selected level is not yet available
	 */
	public boolean updateSelectionInfo(String displayText){
		boolean incomplete = false;
		if(this.selectedLevel != null){
			// A level that is not yet done counts as available only while its pulsePhase is
			// positive.
			if(!this.selectedLevel.levelDone && this.selectedLevel.pulsePhase <= 0f) incomplete = true;
    		if(!this.selectedLevel.ready) incomplete = true;
			this.selectionText = "";
			if(displayText != null){
				this.selectionText += displayText + '\n';
			}
			this.selectionText += selectedLevel.displayName + " (" + selectedLevel.mapDirectory + ")" +'\n';
			if(incomplete){
				// The int cast truncates the difficulty, so 3.7 is shown as 3.
				this.selectionText = this.selectionText + "Difficulty: " + (int)selectedLevel.difficulty;
				this.selectionText = this.selectionText + '\n' + '\n' + "Not yet available!";
				
			}else{
				this.selectionText = this.selectionText + "Mode: " + MapLevelSet.modeName(selectedLevel.getEffectiveMode()) + '\n';
				this.selectionText = this.selectionText + "Difficulty: " + (int)selectedLevel.difficulty;
				this.selectionText = this.selectionText + " (" + formatLevelTime(selectedLevel) + "min)" + '\n';
			}
		}
		return incomplete;
	}
	
	/** Force the sun shading to be recalculated on the next draw */
	public void resetClock()
	{
		this.clockInitialized = false;
		this.lastClockUpdate = -999f;
	}
	
	/** Scroll through the map */  
	public void panBy(float x, float y)
	{
		this.targetX += x*1.25f;
		this.targetY += y*1.25f;
		// range clamp
		if(this.targetX > this.maxScrollX)
		{
			this.targetX = this.maxScrollX;
		}else if(this.targetX < this.minScrollX){
			this.targetX = this.minScrollX;
		}
		if(this.targetY > this.maxScrollY)
		{
			this.targetY = this.maxScrollY;
		}else if(this.targetY < this.minScrollY){
			this.targetY = this.minScrollY;
		}
		// snap to whole pixels
		this.targetX = (int)this.targetX;
		this.targetY = (int)this.targetY;
	}
}
