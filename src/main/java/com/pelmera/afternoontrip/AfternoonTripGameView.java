/*
 * Runs an Android OpenGL game screen in three stages: a point-sprite logo animation, then one
 * loading step per frame, then a loop that switches between a world map and a single level. The
 * worldMap and levelView fields drive that switch. onDrawFrame enters a level while a map exists
 * and no level does, and calls doEndOfLevelTasks to build a new map when both are null or the
 * level ends. setupGui builds the whole widget tree, using layoutX and layoutY as a shared cursor
 * and placing panel groups one screen apart so the camera can scroll between pages. Unlock and
 * purchase flags live in shared preferences and are copied into MapLevelSet's static states by
 * updatePurchasedItems2, which also drops the map so it is rebuilt. Touch and key input reach the
 * widget tree first, then the map or the level.
 */
package com.pelmera.afternoontrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class AfternoonTripGameView extends com.pelmera.tools.GameView implements com.pelmera.ItemQueryListener {

	/**
	 * Name of the one SharedPreferences file that every setting and unlock flag in this view is
	 * read from and written to.
	 */
	public static String preferencesName = "com.pelmera.afternoontrip";
	public static String levelMapPath = "level_map/level_map.csv";
	/**
	 * Starts at 1024 and is overwritten when the gui texture loads; setupGui passes it to every
	 * GuiGroup and also uses it as the texel size for cropping images.
	 */
	public static int guiTextureId = 1024;
	/**
	 * Request code base handed to PurchaseManager; derived from a device hash plus 3, so it
	 * differs between devices.
	 */
	private static final int requestCodeBase = com.pelmera.tools.PhoneAbilities.getDeviceHash() + 3;

	/**
	 * Stays at 7 only until onSurfaceChanged recomputes it from the screen width; drawLogo and the
	 * particle pass both use it as the GL point size.
	 */
	private int pointSpriteSize = 7;
	
	com.pelmera.tools.Font fontRenderer = null;
	WorldMapScreen mapView = null;
	GameLevel levelView = null;
	LevelController worldMap = null;
	private com.pelmera.PurchaseManager purchaseManager = null;
	/**
	 * Lets onSurfaceCreated refresh the purchase states only on the first surface creation, not on
	 * later context recreations.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set by the constructor so that the first onSurfaceChanged replaces the placeholder camera
	 * limits and scrolls to page (0,2); it is then cleared, so later size changes keep the current
	 * scroll position.
	 */
	private boolean viewportPending = false;

	com.pelmera.tools.Camera camera = new com.pelmera.tools.Camera();

	com.pelmera.tools.GuiBase sceneRoot = null;
	com.pelmera.tools.GuiGroup topPanelGroup = null;
	com.pelmera.tools.GuiGroup lowerPanelGroup = null;
	com.pelmera.tools.GuiGroup lowestPanelGroup = null;
	com.pelmera.tools.GuiGroup rightPanelGroupB = null;
	com.pelmera.tools.GuiGroup rightPanelGroupA = null;
	com.pelmera.tools.GuiGroup bottomPanelGroup = null;
	com.pelmera.tools.GuiGroup startMenuGroup = null;
	com.pelmera.tools.GuiGroup modeSelectGroup = null;
	private com.pelmera.tools.GuiGroup[] modeButtons = null;
	com.pelmera.tools.GuiGroup leftPanelGroup = null;
	private com.pelmera.tools.TextPanel helpText = null;
	private com.pelmera.tools.TextPanel playButton = null;
	private com.pelmera.tools.TextPanel skipLevelButton = null;
	private com.pelmera.tools.TextPanel autoplayButton = null;
	private com.pelmera.tools.TextPanel hintButton = null;
	private com.pelmera.tools.TextPanel panoramaButton = null;
	private com.pelmera.tools.TextPanel newsMailButton = null;
	private com.pelmera.tools.TextPanel progressSummaryLabel = null;
	private com.pelmera.tools.TextPanel submitScoresButton = null;
	com.pelmera.tools.TextPanel filterKindButton = null;
	com.pelmera.tools.TextPanel filterValueButton = null;
	com.pelmera.tools.TextPanel buyMoreButton = null;
	/**
	 * Each of these four-slot arrays follows the same row order: slots 0 to 2 are the share-based
	 * unlocks with ids 11, 12 and 13, and slot 3 is the paid level pack with id 2.
	 */
	private com.pelmera.tools.TextPanel[] levelIconButtons = new com.pelmera.tools.TextPanel[4];
	private com.pelmera.tools.TextPanel[] buyButtons = new com.pelmera.tools.TextPanel[4];
	private com.pelmera.tools.TextPanel[] purchaseButtons = new com.pelmera.tools.TextPanel[4];
	private com.pelmera.tools.ContextTextPanel purchaseStatusText = null;
	private com.pelmera.tools.ContextTextPanel infoPanel = null;
	public com.pelmera.tools.TextPanel startupPanel = null;

	/**
	 * True while the map is shown; updateModeVisibility derives panel visibility from it, and
	 * onKeyUp and onDrawFrame branch on it.
	 */
	private boolean inMapMode = true;
	boolean autoSubmitScores = true;
	/**
	 * Redraw countdown kept by tickStartupDelay: it resets to -2 on every requested redraw and
	 * counts up on idle frames, and drawing continues while it is negative.
	 */
	private int startupCountdown = -2;
	/**
	 * particlesDrawn and effectsUpdated start at -1 until the first frame; effectsUpdated also
	 * decides whether particles force a redraw and whether they are drawn.
	 */
	private int particlesDrawn = -1;
	private int effectsUpdated = -1;
	/**
	 * menuDirty and needsLevelRedraw are cleared on every map/level transition; in onDrawFrame, a
	 * finished level leads back to the map only while menuDirty is set, and needsLevelRedraw
	 * forces that rebuild directly.
	 */
	private boolean menuDirty = false;
	private boolean needsLevelRedraw = false;

	/**
	 * Texture load flags passed to every addTexture call, taken from the inherited opaque value.
	 */
	private boolean textureOptions = opaque;
	/**
	 * When set, the next frame runs doEndOfLevelTasks, and the flag is cleared right after.
	 */
	private boolean forceRedraw = false;
	/**
	 * Reset to 0 each time doEndOfLevelTasks builds a new map; it is package-visible so other
	 * classes in the package can count presses.
	 */
	int resetPressCount = 0;
	/**
	 * lastFrameTime, smoothedFps and lastFpsLogTime hold the frame clock for the time step, the
	 * smoothed rate and the ten-second log interval in onDrawFrame.
	 */
	private long lastFrameTime = 0;
	private float smoothedFps = 0.0f;
	private long lastFpsLogTime = 0;
	
	// needed for relative positioning when setting up buttons.
	float layoutX = 0.0f;
	float layoutY = 0.0f;

	/**
	 * Position of the previous touch event, stored at the end of every handled event, so a move
	 * delta is measured from the last event and not from where the gesture began.
	 */
	private float touchStartX = 0, touchStartY = 0;

	/**
	 * Denominator for the logo progress and the loading bar; runStartupStep has steps only for
	 * frames 1 to 16, so later frames add no work.
	 */
	private int startupFrameCount = 19;

	
	
	/**
	 * Creates the purchase manager and reads stored settings; any exception is only logged, so the
	 * view is still constructed, and the purchase manager stays null if its creation failed.
	 */
	public AfternoonTripGameView(Activity activity, com.pelmera.tools.SoundManager soundManager, com.pelmera.tools.Logger logger, boolean aggregatedLogging) {
		super(activity, soundManager, logger, aggregatedLogging);
		try {
			// Only the level pack id is offered for sale; the list of test-purchased items is
			// empty.
			String[] permitted = new String[]{"levelpack2"};
			String[] testPurchasedItems = new String[0];
			String base64key = "3NJOS].GB[-x1PX]6P8'?'P%Iz$w'mUb)MR.M9=R/BCW>Y'KZS<O?^AR8O>l3O0P?_&UIMU]?W:yRTHSPBAWQYEF>*;?7,?A;UE)M6&WOI(OOoJ..fN .w(]HxJHC]R='d1S4VFd6?-08FJSZa(*H^HaLGT\\D:BB(l#9(jM$LF/B;h9Q2ZY#IZKu/bMxZh(]Y\"Z/@k/`*lKP,\"1u/I&]'DJ@;,*NX`4w-1G*#wGSD%PC)WSuPuUO7n7H>HGD=Q0G(hBsI Mh7y7n:f7iR%R-@:Hv+eLuYX*m$'8DAUC,LA5)?-,XSZHb:E/_7WP/M]CqC2QRDvSy;j-!XHQ]/yF7PYLx3A;'JP'tV)/W58)\")vU;?hNW&z@VUUIdX,.d#L%&(eX'(\\53*a(\"J'Q':8Jj6/)O@vM-TF;SXo6:3I*^=UGT<OI:5EQdP`V-3y1;T-$;FVNyFU5E6)8-W%QE@Y?qIY:iAa8^0[3?Gc<yL(D$U'S%C^<e?S:+Z 4]3TNY@O,uQl5T>qLb)pA>(mBg9s=,E\"XxXz%u*OWsC%@q2vRM@f2B*lMc.7-nQ[VI8JEw@^LxZP@1CZ/\\Ut>T,=(h7f,b.T:R1GEn>3<I2z&_KTN,?#H%FPAW.sKVA4W^Kx,#-ZOYXISgX%;n<zUU$D'i6v,F=07t'sJY?uC5Iw7uGW4bT4Mp0h4LTl%X$w-BX#/\"8`-EYD9E=F8SH'&/#s7+%WFu:.6Y-]2t<)>s/wYR1)6!@IScUe-SF3FWB':cT2RR*v*SOi3_8XHS0O)lUXEQ";
			// This view is registered as the ItemQueryListener, so the manager calls back
			// onItemsQueried when its item query ends.
			this.purchaseManager = new com.pelmera.PurchaseManager(this.activity, this, logger, base64key, permitted, testPurchasedItems, requestCodeBase, "Afternoon World Trip");

			// set initial viewport
			this.camera.setLimits(-99999, 1500, -99999, 750);
			this.viewportPending = true;

			// read from preferences  
			SharedPreferences prefs = this.activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			// The stored value is a line index into the music settings texts, defaulting to 1;
			// setVolume turns it into a fraction.
			this.setVolume(prefs.getInt("MusicVolume", 1), getResources().getString(R.string.music_logo_sound));
			WorldMapScreen.nightMode = prefs.getBoolean("MapDecoVisible", true);
			WorldMapScreen.showLabels = prefs.getBoolean("MapLabelsVisible", false);
			WorldMapScreen.showTiles = prefs.getBoolean("MapRender", true);
			this.autoSubmitScores = prefs.getBoolean("AutoShowSubmitScores", true);
		} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameView::GameView()", "Exception", e); }
	}

	
	/**
	 * Ids 2, 11, 12 and 13 match the ids given to the purchase rows in setupGui. Any other id
	 * does nothing except the state refresh at the end.
	 */
	void glErrorName(int id) {
		// Cases 11 to 13 store their unlock flag as soon as the intent or mail chooser has been
		// started.
		switch (id) {
		case 2: // extra level pack 2
			// Buying is started only when the pack is not yet owned; otherwise the user just gets
			// a thank-you toast.
			if (!this.purchaseManager.isPurchased("levelpack2")) {
				buyLevelPack("levelpack2");
			} else {
				Toast.makeText(this.activity, "You already bought this level pack. Thank you!", Toast.LENGTH_LONG).show();
			}
			break;
		case 11: // facebook like
			// Opens a social page in an external viewer, then grants the like unlock.
			activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/GameStudio/000000000000000")));
			Toast.makeText(this.activity, "Thank you for liking Afternoon World Trip on facebook, you have now access to more levels!", Toast.LENGTH_LONG).show();
			savePurchaseFlag("pba_like", true);
			break;
		case 12: // tweet
			// Opens a prefilled share page in an external viewer, then grants the tweet unlock.
			this.activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=https://play.google.com/store/apps/details?id=YOUR_APP_ID&text=addicted%20to%20this%20simple%20game%20%22afternoon%20world%20trip%22%20&hashtags=androidgame%20rt")));
			Toast.makeText(this.activity, "Thank you for tweeting about Afternoon World Trip, you have now access to more levels!", Toast.LENGTH_LONG).show();
			savePurchaseFlag("pba_tweet", true);
			break;
		case 13: // send mail to friends
			// Opens a mail chooser with a prefilled invitation text, then grants the refer unlock.
			com.pelmera.tools.MiscUtils.sendEmail(this.activity, "Send email about Afternoon World Trip to friends", "", "try out afternoon world trip for android", "Hi,\n\nI'm currently playing this nice Android game called 'Afternoon World Trip'. It's quite addicting :-)\n\nTry it:\n http://play.google.com/store/apps/details?id=YOUR_APP_ID \n\nBTW: By sending you this mail the game gave me more levels for free :)\n\n");
			Toast.makeText(this.activity, "Thank you for refering Afternoon World Trip to your friends, you have now access to more levels!", Toast.LENGTH_LONG).show();
			savePurchaseFlag("pba_refer", true);
			break;
		}
		// updatePurchasedItems2 copies the new flags into MapLevelSet and drops worldMap, so the
		// next frame rebuilds the map with the extra levels.
		updatePurchasedItems2();
		updateButtonStates();
	}

	
	/**
	 * Builds one hidden mode image inside modeSelectGroup, cropped from the gui texture at the
	 * given pixel rectangle, placed at 10% and 76% of the dialog size and half a unit above the
	 * dialog in z. setupStartLevelMenu later shows exactly one of these by mode index.
	 */
	private void createModeButton(int index, float leftPixels, float topPixels, float widthPixels, float heightPixels, float panelWidthWorldUnits, float panelHeightWorldUnits, float z) throws Exception {
		this.modeButtons[index] = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.modeSelectGroup, 0.1f*panelWidthWorldUnits, 0.76f*panelHeightWorldUnits, widthPixels, heightPixels, z+0.5f, 0.6f, true);
		this.modeButtons[index].addGuiImage(leftPixels, topPixels, widthPixels, heightPixels, true, new com.pelmera.tools.Color(1, 1, 1, 1));
		this.modeSelectGroup.addChild(this.modeButtons[index]);
		this.modeButtons[index].setVisible(false); 
		this.logger.log(2, "createGuiGroupStartLevel for mode: "+index);
	}


	/**
	 * commit writes synchronously and returns only when the value is stored; savePurchaseFlag
	 * below does the same under a different name.
	 */
	private void saveBooleanPref(String key, boolean value) {
		SharedPreferences prefs = this.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}


	/**
	 * Applies a stored MusicVolume line of the music settings (0 is off) and, unless off, plays the
	 * given music.
	 */
	void setVolume(int musicVolume, String music) {
		// The divisor is the index of the last settings entry, so the top entry means full volume:
		// with five entries the divisor is 4, and stored volume 2 gives 0.5.
		int lastLine = getResources().getStringArray(R.array.button_label_music_settings_texts).length - 1;
		this.soundManager.setMusicVolume(musicVolume / (float)lastLine);
		// Volume 0 sets the mixer to silence and starts no music.
		if (musicVolume > 0) this.soundManager.playMusic(music, false, 0);
	}


	/**
	 * Pre-renders a slice of the glyph set so text drawn later need not build glyphs on the fly;
	 * start and end are fractions of the character list.
	 */
	private void precreateFontGlyphs(GL10 gl, float start, float end) {
		com.pelmera.tools.StopWatch stopWatch = new com.pelmera.tools.StopWatch();
		String all = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:!()?%";
		// With 71 characters, the fractions 0.0 to 0.5 give substring(0, 35), since 35.5 is
		// truncated; 0.0 to 1.0 covers every character.
		String part = all.substring((int)(start*all.length()), (int)(end*all.length()));
		this.fontRenderer.precreateGlyphs(gl, part);
		long millis = stopWatch.elapsedMillis();
		if (millis > 200) this.logger.log(1, "performance: precreate font glyphs for: __"+part+"__ took "+millis);
	}


	/**
	 * Worked trace: a redraw frame sets -2 and draws; the first idle frame moves to -1 and still
	 * draws; the second idle frame reaches 0, returns false, and the caller sleeps.
	 */
	private boolean tickStartupDelay(boolean drawFrameRequested) {
		if (drawFrameRequested) this.startupCountdown = -2;
		else if (this.startupCountdown < 0) this.startupCountdown++;
		return this.startupCountdown < 0;
	}


	/**
	 * Any setup problem from the purchase manager is reported first, and an owned pack only gets a
	 * message; a purchase flow is launched only after both checks pass.
	 */
	private void buyLevelPack(String productId) {
		String problem = purchaseManager.getSetupMessage();
		if (problem != null) {
			this.purchaseStatusText.appendText(problem+"\n");
			Toast.makeText(this.activity, problem, Toast.LENGTH_LONG).show();
		} else if (purchaseManager.isPurchased(productId)) {
			String message = "No need to click buy again, you bought it already. Thanks!";
			this.purchaseStatusText.appendText(message+"\n");
			Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
		} else {
			// A false result from launchPurchaseFlow makes showPurchaseMessage move the manager's
			// log into the status text and show its error dialog.
			if (!purchaseManager.launchPurchaseFlow(activity, productId)) this.showPurchaseMessage("Starting purchase.");
		}
	}

	
	void savePurchaseFlag(String id, boolean purchased) {
		SharedPreferences prefs = this.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(id, purchased);
		editor.commit();
	}


	/**
	 * Appends the purchase manager's collected message log to the status panel, when that panel
	 * exists, and shows the manager's error dialog labelled with whileOp; errors here are only
	 * logged.
	 */
	private void showPurchaseMessage(String whileOp) {
		try {
			this.logger.log(1, "showPurchaseMessages: "+whileOp);
			if (this.purchaseManager != null) {
				if (this.purchaseStatusText != null) {
					String log = this.purchaseManager.takeMessageLog(true);
					this.purchaseStatusText.appendText(log);
				}
				this.purchaseManager.showErrorDialog(activity, whileOp);
			}
		} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameViewAfternoonTrip", "showPurchaseMessages", e); }
	}


	private void createFont(GL10 gl) {
		boolean pixelSnap = false;
		int atlasRows = 1;
		// Text size scales with the screen width against 1280: a 1280 wide screen gives 40, and an
		// 800 wide one gives 25.
		int textSize = (int)(40*(screenWidth/1280.0f));
		// Screens whose shorter side is under 480 snap glyphs to whole pixels in one atlas row.
		// Larger screens get two rows.
		if (min(screenWidth, screenHeight) < 480) {
			pixelSnap = true;
		} else {
			atlasRows = 2;
		}
		// The font draws into the gui texture, so that texture must already be loaded;
		// runStartupStep loads it one step earlier.
		this.fontRenderer = new com.pelmera.tools.Font(this.settings, this.textureManager, guiTextureId, gl, this.activity.getAssets(), "santana.ttf", textSize, textSize, com.pelmera.tools.FontStyle.Plain, this.textureManager.getTexture("gui/texture_gui.png"), pixelSnap?1:0, atlasRows, 0);
	}


	/**
	 * Acts only while worldMap is null and otherwise does nothing. It switches back to map mode,
	 * stops particle emitters, and frees any level with its textures. It then builds a new
	 * LevelController from the level map file and resets the transition flags. On return from a
	 * level, it also opens the completion page or the page about getting more levels.
	 */
	private void doEndOfLevelTasks(GL10 gl) throws Exception {
		if (this.worldMap == null) {
			this.inMapMode = true;

			updateModeVisibility();

			int stopped = particles.StopAllRunningEmitters();
			this.logger.log(2, "GameViewExcit.doEndOfLevelTasks() stopped (set as dead) "+stopped+" running emitters.");
			boolean returnedFromLevel = false;
			// returnedFromLevel separates a real return from a level from a map rebuild caused by
			// a purchase refresh; only a real return opens the follow-up pages below.
			if (this.levelView != null) {
				returnedFromLevel = true;
				this.levelView.release();
				this.levelView.unloadTextures(gl);
				this.levelView = null;
			}
			com.pelmera.tools.StopWatch stopWatch = new com.pelmera.tools.StopWatch();
			if (this.mapView == null) {
				this.mapView = new WorldMapScreen(logger, this.settings, activity, this.soundManager, this.fontRenderer, this.screenWidth, this.screenHeight);			
			}
			this.worldMap = new LevelController(this.logger, this.settings, this.activity, this.mapView, this.soundManager, this.screenHeight, levelMapPath);
			this.logger.log(2, "creating renderer and map: "+stopWatch.elapsedMillis()+"ms.");
			// The play button shows only when updateSelectionInfo("") returns false and the new
			// map has level info.
			this.playButton.setVisible(!this.mapView.updateSelectionInfo("") && this.worldMap.hasLevelInfo());
			// The filter is applied again only when the filter buttons are shown, which setupGui
			// takes from the MapFilterVisible preference.
			if (filterKindButton.isVisible()) this.worldMap.applyFilter();
			this.menuDirty = false;
			this.needsLevelRedraw = false;
			this.resetPressCount = 0;

			// show context options
			if (this.worldMap.hasChecksumChanged()) {
				// advice user to submit scores then!
				if (this.autoSubmitScores) {
					this.rightPanelGroupB.setVisible(true);
					this.submitScoresButton.setBlinking(true);
				}
			}

			updateProgressSummary();
			if (returnedFromLevel) {
				// A symbol total of 0 is treated as every level completed, so the news page shows
				// the completion text; with no symbols found, the player is sent to the purchase
				// page.
				if (this.worldMap.getSymbolsTotal() == 0) {
					// all levels completed
					this.camera.scrollToPage(0, 1);
					this.newsMailButton.setVisible(true);
					this.infoPanel.setText(getResources().getString(R.string.game_completed_text));
				} else if (this.worldMap.getSymbolsFound() == 0) {
					// show info how to get more levels
					updatePurchaseButtons();
					String mail = getResources().getString(R.string.get_more_levels);
					this.purchaseStatusText.setText(mail);
				} else {
					this.logger.log(1, "doEndOfLevelTasks() uncompleted levels: "+this.worldMap.getSymbolsTotal()+", available levels:"+this.worldMap.getSymbolsFound());
				}
			}
		}
	}


	/**
	 * Builds the whole widget tree under sceneRoot. Groups sit one screen width or height apart:
	 * the news page is at (0,1), the purchase page at (-1,1), and the settings and credits pages
	 * are one and two screens below. Everything runs in one try block, so an exception stops the
	 * build, and the groups not yet created stay null.
	 */
	private void setupGui() {
		try{
			float button;
			float gap;
			float x, y, panelWidth, panelHeight, width, height, tw, th;

			// gui root (holds all the groups and handles touches)
			this.sceneRoot = new com.pelmera.tools.GuiBase();
			this.sceneRoot.setAlwaysTouchable(true);
			this.sceneRoot.setTextScale(1.0f);
			// Screens whose shorter side is under 480 get a black root colour.
			if (min(screenWidth, screenHeight) < 480) this.sceneRoot.setColor(0, 0, 0);

			// standard button height and gap width, relative to the screen height
			button = screenHeight/10.0f;
			gap = screenHeight/12.0f;
			panelWidth = screenWidth - 0.2f;

			// Logo ***************************************************************************

			this.layoutY = (1.5f*screenHeight)+0.2f*button;
			this.layoutX = (-0.5f*screenWidth)+0.1f*gap;
			this.sceneRoot.addChild(new MusicMenuButton(this, gap, button));
			this.layoutX = (0.5f*screenWidth)-3.6f*gap;
			this.sceneRoot.addChild(new ScrollStoryButton(this, gap, button));

			// News&Info section *******************************************************************

			this.topPanelGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -screenWidth/2, -screenHeight/2+(1+screenHeight), screenWidth, screenHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.topPanelGroup);
			this.infoPanel = new AnimatedButton(this, gap, panelWidth);
			this.infoPanel.setEnabled(false);
			this.topPanelGroup.addChild(this.infoPanel);
			// Title/Description ***
			tw = guiTextureId; th = guiTextureId;
			// Sizes and crops are fractions of tw, so they stay correct when the gui texture is
			// loaded at half size; with tw 1024 the crop is 424 by 212 texels, drawn 424/1280 of
			// the screen wide.
			width = screenWidth*(0.4140625f*tw/1280.0f);
			height = width*0.5f;
			x = 0.6f*screenWidth;
			y = 0.65f*screenHeight;
			com.pelmera.tools.GuiGroup headerGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, tw, null, this.topPanelGroup, x, y, width, height, 1.925f, 1.0f, true);
			headerGroup.addGuiImage(0.56933594f*tw, 0.7919922f*th, 0.4140625f*tw, 0.20703125f*th, true, new com.pelmera.tools.Color(1, 1, 1, 1));
			this.topPanelGroup.addChild(headerGroup);
			this.layoutX = screenWidth-4.7f*gap;
			this.topPanelGroup.addChild(new StoryButton(this, button, gap));
			this.layoutX = 0.2f*gap;
			this.newsMailButton = new SendMailButton(this, this.topPanelGroup, this.layoutX, button, gap);
			this.topPanelGroup.addChild(this.newsMailButton);

			// UI Panels and Popups *********************************************************************

			panelHeight = screenHeight;

			this.leftPanelGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -1.5f*screenWidth, -screenHeight/2+(1+screenHeight), screenWidth, panelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.leftPanelGroup);
			// Row height for the four purchase rows, about 12% of the screen height; the rows
			// start near the top of the page.
			float rowHeight = screenHeight*0.12222222f;
			this.layoutX = screenWidth*0.01f; // window border
			this.layoutY = screenHeight-1.05f*rowHeight;
			this.levelIconButtons[0] = new ThumbnailButton(this, 11, 0, rowHeight);
			this.levelIconButtons[1] = new ThumbnailButton(this, 12, 1, rowHeight);
			this.levelIconButtons[2] = new ThumbnailButton(this, 13, 2, rowHeight);
			this.levelIconButtons[3] = new ThumbnailButton(this, 2, 3, rowHeight);
			for (int i = 0; i < 4; i++) this.leftPanelGroup.addChild(this.levelIconButtons[i]);
			this.layoutX += 0.415f*screenWidth;
			this.buyButtons[0] = new PurchaseTextButton(this, 11, 0, rowHeight);
			this.buyButtons[1] = new PurchaseTextButton(this, 12, 1, rowHeight);
			this.buyButtons[2] = new PurchaseTextButton(this, 13, 2, rowHeight);
			this.buyButtons[3] = new PurchaseTextButton(this, 2, 3, rowHeight);
			// A buy button is hidden once its state equals its own id, meaning that unlock is
			// stored; updateButtonStates repeats this whenever the states change.
			this.buyButtons[0].setVisible((MapLevelSet.likeState != 11));
			this.buyButtons[1].setVisible((MapLevelSet.tweetState != 12));
			this.buyButtons[2].setVisible((MapLevelSet.referState != 13));
			for (int i = 0; i < 4; i++) this.leftPanelGroup.addChild(this.buyButtons[i]);
			this.layoutX += 0.215f*screenWidth;
			this.purchaseButtons[0] = new PurchaseButton(this, 11, 0, rowHeight);
			this.purchaseButtons[1] = new PurchaseButton(this, 12, 1, rowHeight);
			this.purchaseButtons[2] = new PurchaseButton(this, 13, 2, rowHeight);
			this.purchaseButtons[3] = new PurchaseButton(this, 2, 3, rowHeight);
			for (int i = 0; i < 4; i++) this.leftPanelGroup.addChild(this.purchaseButtons[i]);
			y = screenHeight-rowHeight*4.25f;
			this.purchaseStatusText = new InfoPanel(this, panelWidth, y);
			this.purchaseStatusText.setEnabled(false);
			this.leftPanelGroup.addChild(this.purchaseStatusText);

			this.layoutX = 0.2f*gap;
			this.leftPanelGroup.addChild(new SendMailButton(this, this.leftPanelGroup, this.layoutX, button, gap));

			this.layoutX = screenWidth-4.7f*gap;
			this.leftPanelGroup.addChild(new MapDecoToggleHolder(this, button, gap));

			// update their visible state
			updateButtonStates();

			// ***** New Game Selection +++++++++++++++++++++++++++++++++++++++++++++

			float dialogHeight = gap*11;
			float dialogWidth = gap*14;
			// Centred dialog at z 10.95, far above the 0.95 of the page panels, so it draws over
			// them.
			this.modeSelectGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -0.5f*dialogWidth, -0.5f*dialogHeight, dialogWidth, dialogHeight, 10.95f, 0.90000004f, true);
			this.modeSelectGroup.setVisible(false);
			this.sceneRoot.addChild(this.modeSelectGroup);
			this.layoutX = 0.3f*gap;
			// one image per level mode, cut out of the gui texture
			this.modeButtons = new com.pelmera.tools.GuiGroup[13];
			createModeButton(0, 538.0f, 471.0f, 486.0f, 86.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(1, 0.0f, 350.0f, 486.0f, 86.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(2, 620.0f, 306.0f, 404.0f, 85.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(3, 0.0f, 435.0f, 468.0f, 84.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(4, 216.0f, 876.0f, 350.0f, 84.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(5, 307.0f, 806.0f, 249.0f, 73.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(6, 458.0f, 553.0f, 566.0f, 86.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(7, 0.0f, 517.0f, 396.0f, 73.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(8, 565.0f, 390.0f, 459.0f, 85.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(9, 634.0f, 228.0f, 390.0f, 83.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(10, 612.0f, 150.0f, 412.0f, 80.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(11, 0.0f, 271.0f, 385.0f, 83.0f, dialogWidth, dialogHeight, 10.95f);
			createModeButton(12, 432.0f, 271.0f, 165.0f, 80.0f, dialogWidth, dialogHeight, 10.95f);
			this.helpText = new DismissPanelButton(this, gap, dialogWidth);
			this.modeSelectGroup.addChild(this.helpText);
			this.layoutY = 0.4f*gap;
			this.modeSelectGroup.addChild(new StartLevelButton(this, dialogWidth, gap, button));

			// ***** Level Start +++++++++++++++++++++++++++++++++++++++++++++
			
			dialogHeight = gap*8.2f;
			dialogWidth = gap*6.0f;
			this.startMenuGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, 0.0f, -0.5f*dialogHeight, 1.1f*dialogWidth, dialogHeight, 10.95f, 0.90000004f, true);
			// Hidden before being added; hideStartMenu also marks any current level's start menu
			// as hidden.
			hideStartMenu();
			this.sceneRoot.addChild(this.startMenuGroup);
			this.layoutX = 0.3f*gap;
			// darker back
			this.startMenuGroup.addChild(new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, 0.0f, -0.5f*dialogHeight, 1.1f*dialogWidth, dialogHeight, 10.849999f, 0.6f, true));
			this.layoutY = 0.4f*gap;
			this.startMenuGroup.addChild(new CloseLevelMenuButton(this, dialogWidth, button));

			// Each following menu row sits 1.55 gaps above the previous one.
			this.layoutY += 1.55f*gap;
			this.startMenuGroup.addChild(new LevelLeaveButton(this, dialogWidth, button));

			this.layoutY += 1.55f*gap;
			this.startMenuGroup.addChild(new LevelSettingsButton(this, dialogWidth, button));

			this.layoutY += 1.55f*gap;
			this.autoplayButton = new AutoplayButton(this, dialogWidth, button);
			this.startMenuGroup.addChild(this.autoplayButton);

			this.layoutY += 1.55f*gap;
			this.hintButton = new LevelHintButton(this, dialogWidth, button);
			this.startMenuGroup.addChild(this.hintButton);
			this.layoutY += 1.55f*gap;

			this.panoramaButton = new ShowPanoButton(this, dialogWidth, button);
			this.startMenuGroup.addChild(this.panoramaButton);

			// ***** Popups in corners +++++++++++++++++++++++++++++++++++++++++++++++++++

			this.bottomPanelGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -screenWidth/2, -screenHeight/2, screenWidth, panelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.bottomPanelGroup);

			this.layoutX = screenWidth-3.1f*gap;
			this.bottomPanelGroup.addChild(new NewMenuButton(this, gap, button));
			this.layoutX -= 3.1f*gap;
			this.bottomPanelGroup.addChild(new MainRulesButton(this, gap, button));
			this.playButton = new PlaySelectedLevelButton(this, gap, button);
			this.bottomPanelGroup.addChild(this.playButton);
			this.skipLevelButton = new SkipLevelButton(this, gap, button);
			this.bottomPanelGroup.addChild(this.skipLevelButton);

			// map options
			this.layoutY = panelHeight-1.1f*button;
			this.layoutX = 0.1f*gap;
			this.filterKindButton = new FilterAllButton(this, gap, button);
			// Both filter buttons share one stored visibility flag, default hidden.
			boolean filterShown = this.activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getBoolean("MapFilterVisible", false);
			this.filterKindButton.setVisible(filterShown);
			this.bottomPanelGroup.addChild(this.filterKindButton);
			this.layoutX += 6.1f*gap;
			this.filterValueButton = new DefaultFilterButton(this, gap, button);
			this.filterValueButton.setVisible(filterShown);
			this.bottomPanelGroup.addChild(this.filterValueButton);

			// side menus on the right
			float sideWidth = 6.1f*gap;
			float sidePanelHeight = screenHeight;
			// Side panels A and B share the same rectangle and both start hidden; onKeyUp decides
			// by their hover state which one the Back key closes.
			this.rightPanelGroupA = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, screenWidth/2-sideWidth-0.1f*gap, -screenHeight/2, sideWidth, sidePanelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.rightPanelGroupA);
			this.rightPanelGroupA.setVisible(false);
			this.layoutX = 0;
			this.layoutY = panelHeight-1.1f*button;
			this.rightPanelGroupA.addChild(new NewsButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupA.addChild(new ViewHighscoreButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.buyMoreButton = new BuyMoreButton(this, sideWidth, button);
			this.rightPanelGroupA.addChild(this.buyMoreButton);
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupA.addChild(new MoreGamesButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupA.addChild(new MainCreditsButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupA.addChild(new MainSettingsButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupA.addChild(new ExitButton(this, sideWidth, button));

			// Online group
			this.rightPanelGroupB = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, screenWidth/2-sideWidth-0.1f*gap, -screenHeight/2, sideWidth, sidePanelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.rightPanelGroupB);
			this.rightPanelGroupB.setVisible(false);
			this.layoutX = 0;
			this.layoutY = panelHeight-3.8f*button;
			this.progressSummaryLabel = new InactiveButton(this, sideWidth, button);
			// updateProgressSummary does nothing while worldMap is null, which is the case during
			// the first build.
			updateProgressSummary();
			this.rightPanelGroupB.addChild(this.progressSummaryLabel);
			this.layoutY -= 1.1f*button;
			this.submitScoresButton = new SubmitHighscoreButton(this, sideWidth, button);
			this.rightPanelGroupB.addChild(this.submitScoresButton);
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupB.addChild(new OnlineHighscoreButton(this, sideWidth, button));
			this.layoutY -= 1.1f*button;
			this.rightPanelGroupB.addChild(new ScrollHideButton(this, sideWidth, button));

			// more settings
			this.lowerPanelGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -screenWidth/2, -screenHeight/2-(screenHeight+1), screenWidth, panelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.lowerPanelGroup);
			this.layoutX = screenWidth-3.2f*gap;
			this.layoutY = panelHeight-1.1f*button;
			this.lowerPanelGroup.addChild(new SettingsButton(this, gap, button));

			// common settings
			float menuWidth = 0.6f*panelWidth;
			this.layoutX = 2f*gap;
			this.layoutY -= 0.4f*button;
			this.lowerPanelGroup.addChild(new SoundVolumeButton(this, menuWidth, button));
			this.layoutY -= 1.1f*button;
			this.lowerPanelGroup.addChild(new MusicVolumeButton(this, menuWidth, button));
			// - autosubmit highscore
			this.layoutY -= 1.6f*button;
			this.lowerPanelGroup.addChild(new AutoShowScoresToggle(this, menuWidth, button));
			// - decoration and labels and renderer
			this.layoutY -= 1.6f*button;
			this.lowerPanelGroup.addChild(new MapDecoToggle(this, menuWidth, button));
			this.layoutY -= 1.1f*button;
			this.lowerPanelGroup.addChild(new MapRenderToggle(this, menuWidth, button));
			this.layoutY -= 1.1f*button;
			this.lowerPanelGroup.addChild(new MapFilterToggle(this, menuWidth, button));
			// - restart map from first level
			this.layoutY -= 1.6f*button;
			this.lowerPanelGroup.addChild(new ResetLevelsButton(this, menuWidth, button));

			// Credits **************************************************************

			this.lowestPanelGroup = new com.pelmera.tools.GuiGroup(this.logger, this.settings, guiTextureId, null, this.sceneRoot, -screenWidth/2, -screenHeight/2-(screenHeight+1)*2, screenWidth, panelHeight, 0.95f, 0.6f, false);
			this.sceneRoot.addChild(this.lowestPanelGroup);
			this.layoutX = screenWidth-3.2f*gap;
			this.layoutY = panelHeight-1.1f*button;
			this.lowestPanelGroup.addChild(new ScrollSettingsButton(this, gap, button));
			this.layoutX = screenWidth*0.05f;
			this.layoutY = panelHeight-8.2f*button;
			this.lowestPanelGroup.addChild(new CreditsPanel(this, button));
			this.layoutY -= 1.6f*button;
			this.lowestPanelGroup.addChild(new CreditsLinkButton(this, button));

		} catch(Exception e_setupGui) { new com.pelmera.tools.ErrorLog("GameView::setupGui()", "Exception", e_setupGui); }
	}
	

	/**
	 * After a resume, it resets the level, applies the map filter again, and destroys the widget
	 * tree and every mode image that exists. The sound manager is reset in every case and gets a
	 * new volume controller bound to the current game time.
	 */
	private void reloadResources() {
		if (this.resumed) {
			if (this.levelView != null) this.levelView.reset();
			if (this.filterKindButton.isVisible() && this.worldMap != null) this.worldMap.applyFilter();

			// release buttons
			if (this.sceneRoot != null) 
				this.sceneRoot.destroy();
			// Runs between destroying the tree and the mode images, so the visibility flags still
			// match inMapMode.
			updateModeVisibility();
			for (int i = 0; i < 13; i++) {
				if (this.modeButtons[i] != null)
					this.modeButtons[i].destroy();
			}
		}

		if (this.soundManager != null) {
			this.soundManager.reset();
			this.soundManager.setVolumeController(new com.pelmera.tools.VolumeController(this.logger, this.progress, 60, 60, 1.5f));
		}
	}

	
	final void showNewsText() {
		// Page (0,1) is where setupGui put topPanelGroup with the news panel.
		this.camera.scrollToPage(0, 1);
		this.newsMailButton.setVisible(true);
		this.infoPanel.setText(getResources().getString(R.string.news_text));
	}


	final void showIntroText() {
		this.camera.scrollToPage(0, 1);
		this.newsMailButton.setVisible(false);
		// The $loc$ placeholder in the intro text is replaced by the number of locations counted
		// in the level map file.
		String introText = getResources().getString(R.string.intro_text).replace("$loc$", ""+MapLevelSet.readLocationCount(this.activity, levelMapPath));
		this.infoPanel.setText(introText);
	}
	

	final void closeSideMenu() {
		// Page (0,0) is the main page with the map and its bottom panel.
		this.camera.scrollToPage(0, 0);
		this.rightPanelGroupA.setVisible(false);
		hideSideButtons();	
	}
	
	
	final void hideSideButtons() {
		if (this.submitScoresButton != null) this.submitScoresButton.setBlinking(false);
		if (this.rightPanelGroupB != null) this.rightPanelGroupB.setVisible(false);
	}


	/**
	 * Needs a current level. Setting canceled makes the next onDrawFrame run doEndOfLevelTasks,
	 * which returns to the map.
	 */
	final void cancelLevelSelection() {
		this.levelView.canceled = true;
		// The sound manager is deactivated before the cancel sound is requested.
		this.soundManager.setActive(false);
		this.soundManager.playSound(getResources().getString(R.string.sound_map_level_canceled));
		hideStartMenu();
	}


	final void hideStartMenu() {
		this.startMenuGroup.setVisible(false);
		// The level keeps its own copy of the menu state so that it can react to the menu being
		// open.
		if (this.levelView != null) this.levelView.startMenuHidden = true; 
	}


	/**
	 * Replaces the label text with the summary from the current map; there is no map while a level
	 * is running, so the label then keeps its old text.
	 */
	private void updateProgressSummary() {
		if (this.worldMap != null) this.progressSummaryLabel.replaceText(this.worldMap.getSummary());
	}


	final void updatePurchaseButtons() {
		// show page
		this.camera.scrollToPage(-1, 1);
		updatePurchasedItems2();
		if (this.purchaseButtons[3] != null && this.purchaseStatusText != null) {
			// Without billing support the pack row is disabled and hidden, and an explanation is
			// appended to the status text.
			if (this.purchaseManager.isUnsupported()) {
				this.purchaseButtons[3].setEnabled(false);
				this.purchaseButtons[3].setVisible(false);
				String status =  "Buying levels on your device is not possible!\n"+
						"Google In App Billing is not available. Try updating your Google Play Application and/or your Android OS.";
				this.purchaseStatusText.appendText(status);
			} else if (MapLevelSet.levelPackState == 1) {
				this.purchaseButtons[3].setEnabled(true);
				this.purchaseButtons[3].setVisible(true);
				// show the price on the button
				String[] purchaseStates = this.getResources().getStringArray(R.array.purchase_button_title);
				com.pelmera.PurchaseItemSnapshot levelPack = this.purchaseManager.getPurchaseItemInformation2("levelpack2");
				if (levelPack != null) {
					// Index 3 of the purchase_button_title array is used as the title before the
					// price.
					this.purchaseButtons[3].replaceText(purchaseStates[3]+" "+ levelPack.price);
				}
			}
		}
		updateButtonStates();
	}


	private void updateButtonStates() {
		if (this.purchaseButtons[3] != null && this.purchaseStatusText != null) {
			// State 2 means bought; the thank-you text is appended again on every call while it
			// holds.
			if (MapLevelSet.levelPackState == 2) {
				this.purchaseButtons[3].setEnabled(false);
				this.purchaseButtons[3].replaceText("You bought this.");
				String status = "Thank you for purchasing. If you experience any problems or have questions, send me an email!\n";
				this.purchaseStatusText.appendText(status);
			}
			// update 1/2/3
			this.buyButtons[0].setVisible((MapLevelSet.likeState != 11));
			this.buyButtons[1].setVisible((MapLevelSet.tweetState != 12));
			this.buyButtons[2].setVisible((MapLevelSet.referState != 13));
		}
	}


	/**
	 * Encodes each unlock as its button id when stored (11, 12 or 13) and as 1 otherwise; the pack
	 * is 2 when bought and 1 otherwise. Any exception is only logged, so some states may have been
	 * updated before it occurred.
	 */
	private void updatePurchasedItems2() {
		try {
			SharedPreferences prefs = this.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
			MapLevelSet.likeState = prefs.getBoolean("pba_like", false)?11:1;
			MapLevelSet.tweetState = prefs.getBoolean("pba_tweet", false)?12:1;
			MapLevelSet.referState = prefs.getBoolean("pba_refer", false)?13:1;
			MapLevelSet.levelPackState = this.purchaseManager.isPurchased("levelpack2")?2:1;
			// the level data is released: the next frame builds the map anew from these states
			this.worldMap = null;
		} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameViewAfternoonTrip", "updatePurchasedItems(), probably error in doEndOfLevelTasks()", e); }
	}


	@Override
	public void update() {
		this.purchaseManager.dispose();
	}


	@Override
	public void smoothTilt(float x, float y, float z) {
		try {
			super.smoothTilt(x, y, z);
			if (this.levelView != null) {
				// dampen the tilt velocity
				this.velocity[0] /= 3.5f;
				this.velocity[1] /= 3.5f;
				Math.abs(this.velocity[0]);
				Math.abs(this.velocity[1]);
			}
		} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameViewExcit.setSensorAcceleration()", "Exception", e); }

	}


	@Override
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
		if (this.purchaseManager != null) {
			this.purchaseManager.handleActivityResult(requestCode, resultCode, data);
			updatePurchasedItems2();
			showPurchaseMessage("End of PActivity.");
		} else new com.pelmera.tools.ErrorLog("GameViewAfternoonTrip", "onActivityResult() was called, but can't forward to PurchaseManager because its null!");
	}


	public void setLevelMenuOptions(int mode, boolean isCompleted) {
		// Mode 6 gets neither autoplay nor hint; the panorama option appears only once the level
		// is done.
		this.autoplayButton.setVisible(mode != 6);
		this.hintButton.setVisible((mode != 6));
		this.panoramaButton.setVisible(isCompleted);
	}


	@Override
	public void onItemsQueried(int requestCode, com.pelmera.PurchaseItemSnapshot[] purchaseItems) {
		updatePurchasedItems2();
		showPurchaseMessage("While PActivity.");
		updatePurchaseButtons();
	}


	public void runStartupStep(GL10 gl) throws IOException, InterruptedException {

		// frame is incremented before the switch, so the first call runs step 1.
		frame++;
		showLoadingProgress(frame, this.startupFrameCount);

		// one loading step per frame
		switch (frame) {
		// The order matters: the loader exists before its array is set up, the gui texture loads
		// before the font that uses it, the font exists before its glyphs and before the map
		// screen that takes it, and setupGui runs last.
		case 1 :
			loader = new com.pelmera.tools.GuiMesh(this.logger, this.settings);
			break;
		case 2 :
			loader.setupArray(500);
			break;
		case 3 :
			loader.setEnabled(true);
			break;
		case 4 :
			particles.loadEffect(activity, "pfx/logo_effect_fire.pfx");
			break;
		case 5 :
			particles.loadEffect(activity, "pfx/logo_effect_rain.pfx");
			break;
		case 6 :
			this.textureManager.addTextureSampled(gl, "gui/more_pano_thumbs.jpg", true, false, this.textureOptions, 1);
			break;
		case 7 :
			this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_left.jpg", true, false, this.textureOptions);
			break;
		case 8 :
			this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_right.jpg", true, false, this.textureOptions);
			break;
		case 9 :
			this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_left_night.jpg", true, false, this.textureOptions);
			break;
		case 10 :
			this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_right_night.jpg", true, false, this.textureOptions);
			break;		
		case 11 :
			// addTexture returns the texture's side in texels (1024, or half of it when loaded at
			// half size). Everything built later in setupGui takes this value as that size.
			guiTextureId = this.textureManager.addTexture(gl, "gui/texture_gui.png", true, true, this.textureOptions);
			break;
		case 12 :
			createFont(gl);
			break;
		case 13 :
			precreateFontGlyphs(gl, 0.0f, 1.0f);
			break;
		case 14 :
			this.mapView = new WorldMapScreen(logger, this.settings, activity, this.soundManager, this.fontRenderer, this.screenWidth, this.screenHeight);
			break;
		case 15 :
			setupGui();
			break;
		case 16 :
			reloadResources();
			break;
		}
	}


	/**
	 * Draws the logo as point sprites in its own orthographic projection, advancing the animation
	 * once per call. It returns true once the drawn points reach the share of the logo given by
	 * delta, so startup steps run only while the animation keeps up. With 1000 points and frame 5
	 * of 19, delta is about 0.263 and the target is 263 points.
	 */
	public boolean drawLogo(GL10 gl, float delta) {

		// ***** REQUIRED ORTHO PROJECTION *********************
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspect = 0.8f;
		com.pelmera.tools.Camera.setOrtho(gl, -aspect, aspect, -0.35f, 1.0f-0.35f, -1, 1, false);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		// ***** DRAW the logo **********************
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL11.GL_POINT_SPRITE_OES);
		gl.glPointSize(pointSpriteSize);
		// The logo is loaded on the first call and reused after that.
		if (logo == null) loadLogo(0.15f, 0.0f);
		int updatedPoints = logo.drawAdvance(gl, true);
		int wantPoints = (int)(logo.vertexCount*delta);
		this.logger.log(3, "DRAWING LOGO - drawn points: "+updatedPoints+" target points: "+wantPoints);
		// A fully drawn logo sets loading, so the next onDrawFrame takes the main loop path.
		if (updatedPoints >= logo.vertexCount) {
			loading = true;

			// logo is complete: emit fire and rain particles at every logo point
			float pixelsPerUnit = screenWidth/(2*0.8f);
			float offset = 0.5f-0.35f;
			// The vertex buffer holds three floats per point, so capacity / 3 is the point count.
			int size = logo.vertexBuffer.capacity()/3;
			for (int i = 0; i < size; i += 1) {
		        particles.CreateParticleFromPosition("logo_effect_fire", pixelsPerUnit*logo.vertexBuffer.get(i*3+0), pixelsPerUnit*(offset-logo.vertexBuffer.get(i*3+1))-screenHeight*2.0f, logo.vertexBuffer.get(i*3+2), progress, 1.0f, 1.0f, 1.0f, 1.0f, 10.0f, 0.0f);
		        particles.CreateParticleFromPosition("logo_effect_fire", pixelsPerUnit*logo.vertexBuffer.get(i*3+0), pixelsPerUnit*(offset-logo.vertexBuffer.get(i*3+1))-screenHeight*2.0f, logo.vertexBuffer.get(i*3+2), progress, 1.0f, 1.0f, 1.0f, 1.0f, 10.0f, 0.0f);
				
				particles.CreateParticleFromPosition("logo_effect_rain", pixelsPerUnit*logo.vertexBuffer.get(i*3+0), pixelsPerUnit*(offset-logo.vertexBuffer.get(i*3+1))-screenHeight*2.0f, logo.vertexBuffer.get(i*3+2), progress, 1.0f, 1.0f, 1.0f, 1.0f, 10.0f, 0.0f);
		        particles.CreateParticleFromPosition("logo_effect_rain", pixelsPerUnit*logo.vertexBuffer.get(i*3+0), pixelsPerUnit*(offset-logo.vertexBuffer.get(i*3+1))-screenHeight*2.0f, logo.vertexBuffer.get(i*3+2), progress, 1.0f, 1.0f, 1.0f, 1.0f, 10.0f, 0.0f);
			}
		}
		return (updatedPoints >= wantPoints);
	}

	
	/**
	 * In map mode it shows the bottom panel and hides the start menu and the mode selection. In a
	 * level it shows the mode selection. The start menu is hidden in every case.
	 */
	public void updateModeVisibility() {
		if (this.bottomPanelGroup != null) this.bottomPanelGroup.setVisible(this.inMapMode);
		if (this.startMenuGroup != null) {
			this.startMenuGroup.setHidden(this.inMapMode);
			this.modeSelectGroup.setHidden(this.inMapMode);
			this.modeSelectGroup.setVisible(!this.inMapMode);
			hideStartMenu();
		}
	}


	/**
	 * Does nothing while no level is selected. The map controller is dropped so that
	 * doEndOfLevelTasks builds a new one on return. inMapMode must be false before
	 * updateModeVisibility runs.
	 */
	void enterSelectedLevel() {

		// onDrawFrame calls this only while worldMap is set, and does so every frame until the map
		// reports a current level.
		MapLevel currLevelArchive = this.worldMap.getCurrentLevel();
		if (currLevelArchive != null) {
			this.rightPanelGroupA.setVisible(false);
			hideSideButtons(); // the score panel would lie over the board and take its taps
			// The checksum is stored before the map is dropped, so the next doEndOfLevelTasks can
			// tell through hasChecksumChanged whether progress changed.
			if (this.worldMap != null) this.worldMap.storeChecksum();
			this.worldMap = null;
			this.inMapMode = false; 
			this.levelView = new GameLevel(this.logger, this.settings, this.activity, this.textureManager, this.soundManager, this.fontRenderer, this.particles, this.screenWidth, this.screenHeight, this.progress, currLevelArchive);
			// hide map buttons when going inside.
			updateModeVisibility();
			// The options and the mode dialog come from the same level record that the level was
			// built from.
			setLevelMenuOptions(currLevelArchive.mode, currLevelArchive.levelDone);
			setupStartLevelMenu(currLevelArchive);
			this.menuDirty = false;
			this.needsLevelRedraw = false;
		}
	}


	@Override
	public void onDrawFrame(GL10 gl) {

		try  {

			if (!this.loading) {
				// logo and loading steps
				if (drawLogo(gl, frame/(float)this.startupFrameCount)) runStartupStep(gl);
			} else {

				// ***** UPDATE time for rendering, sensor input, particles ***********

				long currentTime = System.currentTimeMillis();
				// The first frame acts as if 33 ms had passed, so the first time step is not zero
				// or huge.
				if (this.lastFrameTime == 0) this.lastFrameTime = currentTime - 33; // sim last
				float deltaTimeMsec = currentTime - this.lastFrameTime;
				float deltaTime = deltaTimeMsec / 1000.0f;
				// When the clock has not moved, game time, the last frame time and the fps average
				// stay unchanged.
				if (deltaTimeMsec > 0) {
					this.progress += deltaTimeMsec / 1000.0f;
					this.lastFrameTime = currentTime;
					// Ten percent smoothing: a 30 ms frame counts as 33.3 fps, and from 60 the
					// average becomes 0.1*33.3 + 0.9*60, or about 57.3.
					this.smoothedFps = 1000.0f / deltaTimeMsec * 0.1f + 0.9f * this.smoothedFps;
					// log fps at most every 10 seconds
					if (currentTime-this.lastFpsLogTime > 10000) {
						this.lastFpsLogTime = currentTime;
						if (this.logger.isLogging(2)) {
							String msg = "gametime: "+this.progress+", fps:"+this.smoothedFps+", particles drawn:"+this.particlesDrawn+" / updated:"+this.effectsUpdated;
							if (this.levelView != null) msg += " visible vertices (level):"+this.levelView.getLayoutHeight();
							else if (this.worldMap != null) msg += " visible: map.";
							this.logger.log(2, msg);
						}
					}
				}

				// switch between map and level
				if (this.levelView == null && this.worldMap != null) { 
					enterSelectedLevel();
				} else if ((this.worldMap == null && this.levelView == null) || this.levelView.canceled || (this.levelView.isFinished() && this.menuDirty) || this.needsLevelRedraw || this.forceRedraw) {		
					doEndOfLevelTasks(gl);
					this.forceRedraw = false;
				}

				// resumed forces exactly one redraw and is consumed here.
				boolean needsUpdate = this.resumed;
				this.resumed = false;
				boolean redraw = needsUpdate || this.state < 0 || this.sceneRoot.needsRedraw || this.camera.moving;

				this.effectsUpdated = particles.UpdateEffects(this.progress);
				// More than one updated effect forces a redraw; otherwise the drawn-particle count
				// is reset for the log line.
				if (this.effectsUpdated > 1) redraw = true;
				else this.particlesDrawn = 0;

				if (this.inMapMode) {
					// The map's enabled flag and the level's drawn or completed state each keep
					// frames coming while they are active.
					if (this.worldMap != null) redraw = redraw || this.worldMap.enabled;
				} else {
					if (this.levelView != null) redraw = redraw || this.levelView.drawn || this.levelView.isBoardCompleted();
				}

				if (soundManager!= null) soundManager.getMixVolume(this.progress);

				// redraw only when needed, with one frame delay after the last change
				if (tickStartupDelay(redraw)) {

					// ***** (COMPLETLY REDRAW) the screen ********************************

					com.pelmera.tools.CameraData currentCameraView = this.camera.apply(gl);
					this.sceneRoot.updateHover(currentCameraView.left, currentCameraView.bottom, currentCameraView.right, currentCameraView.top);

					drawFade(gl);
					gl.glLoadIdentity();
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
					gl.glEnable(GL10.GL_TEXTURE_2D);
					this.textureManager.bindNamedTexture(gl, "gui/texture_gui.png");
					gl.glEnable(GL10.GL_BLEND);

					if (this.inMapMode && this.bottomPanelGroup != null && this.bottomPanelGroup.isHovered() && this.worldMap != null && this.mapView != null && this.levelView == null) {
						// The last argument tells the map whether either side panel is shown.
						this.mapView.draw(this.textureManager, gl, this.loader, this.progress, deltaTime, (this.rightPanelGroupA.isVisible() || this.rightPanelGroupB.isVisible()));
					}

					// draw the current level
					if (this.levelView != null) this.levelView.draw(gl, this.progress, deltaTime);

					if (this.sceneRoot != null) this.sceneRoot.draw(gl);
					
					// draw particles on top
					if (this.effectsUpdated > 0) {
						gl.glLoadIdentity();
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
						gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			            gl.glPointSize(pointSpriteSize);
			            gl.glDisable(GL10.GL_TEXTURE_2D);
			            gl.glTexEnvx(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
			            this.particlesDrawn = particles.draw(gl);
					}
				} else {
					// don't waste so much hardware!
					Thread.sleep(250);
					this.logger.log(2, "currently no redraw needed!");
				}
			}
		} catch (Exception e_onDrawFrame) { new com.pelmera.tools.ErrorLog("GameView::onDrawFrame()", "Exception", e_onDrawFrame); }
	}


	/**
	 * In map mode, Back first returns from another page to the main page. On the main page it
	 * either shows the exit dialog, whose answer decides, or opens or closes the side
	 * menus. In a level, keys go to the level.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		try {
			if (this.inMapMode) {
				if (keyCode == KeyEvent.KEYCODE_BACK && camera != null && rightPanelGroupA != null && soundManager != null) {
					// A camera y other than 0 means a page other than the main page is shown, so
					// Back scrolls home, closes the side menu and plays a click.
					if (camera.getPosition().y != 0.0f) {
						camera.scrollToPage(0, 0);
						rightPanelGroupA.setVisible(false);
						soundManager.playSound(getResources().getString(R.string.sound_gui_button));
						hideSideButtons();
					} else {
						// On the main page, panel A being hovered leads to the exit dialog, panel
						// B being hovered closes the online panel, and otherwise panel A opens.
						if (this.rightPanelGroupA.isHovered()) {
							this.logger.showExitDialog(this.activity);
							soundManager.playSound(getResources().getString(R.string.sound_map_level_notEntering));
						} else if (this.rightPanelGroupB.isHovered()) {
							hideSideButtons();
						} else if (rightPanelGroupA != null) {
							rightPanelGroupA.setVisible(true);
						}
					}
				} else {
					isHandled = false;
				}
			} else if (this.levelView != null) {
				// level view will consume everything
				isHandled = this.levelView.onBackKey(keyCode);
				try {
					if (this.levelView != null && this.levelView.isBoardCompleted() && this.startMenuGroup != null) this.startMenuGroup.setHidden(true);
				} catch (Exception e) {
					new com.pelmera.tools.ErrorLog("GameView::onKeyUp()", "Exception", e);
					return isHandled;
				}
			} else {
				isHandled = false;
			}
		} catch (Exception e) {
			isHandled = false;
			new com.pelmera.tools.ErrorLog("GameView::onKeyUp()", "Exception", e);
			return isHandled;
		}
		// any key release (e.g. volume keys) plays the feedback sound
		try {
			soundManager.playSound(getResources().getString(R.string.sound_volume_changed));
		} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameView::onKeyUp()", "Exception", e); }
		return isHandled;
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.logger.log(2, "GameViewExcit.onSurfaceChanged()"+" width:"+width+" height:"+height);
		try {
			// A height of 0 is raised to 1 so that values that divide by the height stay finite.
			if (height == 0) height = 1;
			gl.glViewport(0, 0, width, height);
			this.screenWidth = width;
			this.screenHeight = height;
			this.camera.setScreenSize(this.screenWidth, this.screenHeight);
			if (this.viewportPending) {
				this.viewportPending = false;
				this.camera.setLimits(0.0f, this.screenHeight*2.0f, 0.0f, this.screenHeight*2.0f);
				this.camera.scrollToPage(0, 2);
			}
			// point sprite size scales with the screen width, limited by the device
			this.pointSpriteSize = Math.round(8.0f*(this.screenWidth/800.0f));
			int maxPointSize = this.settings.clampToRange(this.pointSpriteSize, 0);
			if (maxPointSize != this.pointSpriteSize) {
				this.logger.log(1, "POINTSPRITESIZE can't be intended:"+this.pointSpriteSize+" setting to possible:"+maxPointSize+" m_ScreenWidthPixels:"+this.screenWidth);
				this.pointSpriteSize = maxPointSize;
			} else {
				this.logger.log(2, "POINTSPRITESIZE is now:"+this.pointSpriteSize+" m_ScreenWidthPixels:"+this.screenWidth);
			}

			this.camera.setupProjection(gl, width, height);
		}
		catch(Exception e) { new com.pelmera.tools.ErrorLog("GameView.onSurfaceChanged()", " catched Exception:", e); }
	}


	/**
	 * Sets the fixed GL state each time a surface is created. If loading had already finished, the
	 * context was recreated, so the textures from startup steps 6 to 11 are loaded again in the
	 * same order. The font texture is then reloaded, the tree rebuilt and the resources reset.
	 * Before loading finishes, runStartupStep performs this work one frame at a time.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try  {
			
			if (!this.surfaceReady){
				// Done once here so that MapLevelSet's states are set before any map is built.
				updatePurchasedItems2();
				this.surfaceReady = true;
			}
			
			this.settings.gatherInfo(gl, getWidth(), getHeight(), "");
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDisable(GL10.GL_DITHER);
			gl.glDisable(GL10.GL_CULL_FACE);
			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);
			gl.glDepthMask(true);
			gl.glEnable(GL10.GL_BLEND); // for alpha blending on 2D renders
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_ALPHA_TEST);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glClearColor(0.012F, 0.024F, 0.10F, 0f); // dark blue

			if (this.loading) {
				// the GL context was recreated: reload all textures and rebuild the gui
				showLoadingProgress(1, 8);
				this.textureManager.addTextureSampled(gl, "gui/more_pano_thumbs.jpg", true, false, this.textureOptions, 1);
				showLoadingProgress(2, 8);
				this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_left.jpg", true, false, this.textureOptions);
				showLoadingProgress(3, 8);
				this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_right.jpg", true, false, this.textureOptions);
				showLoadingProgress(4, 8);
				this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_left_night.jpg", true, false, this.textureOptions);
				showLoadingProgress(5, 8);
				this.textureManager.addTexture(gl, "gui/worldmap_2048x1024_right_night.jpg", true, false, this.textureOptions);

				showLoadingProgress(6, 8);
				// The texture's side can change when it is loaded again, so the static value is replaced.
				guiTextureId = this.textureManager.addTexture(gl, "gui/texture_gui.png", true, true, this.textureOptions);

				// and font, too!
				showLoadingProgress(7, 8);
				// The font keeps a reference to the gui texture, so it must be given the new
				// texture after the gui texture is loaded again.
				this.fontRenderer.reloadTexture(gl, this.textureManager.getTexture("gui/texture_gui.png"));

				showLoadingProgress(8, 10);
				setupGui();
				showLoadingProgress(9, 10);
				reloadResources();
				showLoadingProgress(10, 10);
			}

			checkGlError(gl, "GameView.onSurfaceCreated() reached end.");
		}
		catch(Exception e_onSurfaceCreated) { new com.pelmera.tools.ErrorLog("GameView::onSurfaceCreated()", "Exception", e_onSurfaceCreated); }
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are ignored until loading finishes; the method always returns true, so every
		// event is consumed.
		if (this.loading) {
			try {
				float actionX = event.getX();
				float actionY = event.getY();
				// Coordinates are turned into screen fractions for the widget tree, with y flipped
				// to match GL.
				float x = actionX/getWidth();
				// opengl has inverted y
				float y = 1-(actionY/getHeight());

				if (event.getAction() == MotionEvent.ACTION_DOWN) this.sceneRoot.touchTest(x,y);

				// -10 stands in when there is no map; a negative value means no pinch is under
				// way, so a move may pan.
				float pinchZoom = this.worldMap != null ? this.worldMap.handleTouch(event) : -10;

				if (event.getAction() == MotionEvent.ACTION_MOVE && pinchZoom < 0) {
					float dx = (actionX-this.touchStartX);
					float dy = (actionY-this.touchStartY);
					// Moves of one pixel or less, summed over both axes, are ignored; otherwise
					// the map pans, or the level scrolls when no map exists.
					if (Math.abs(dx) + Math.abs(dy) > 1) {
						if (this.worldMap != null) {
							if (this.mapView != null) this.mapView.panBy(dx,dy);
						} else if (this.levelView != null) {
							this.levelView.onScroll(dx, dy, actionX, actionY, this.touchStartX, this.touchStartY);
						}
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (soundManager != null) {
						soundManager.onTouch(this.progress);
					}
					// if is click and consumed by GUI
					if (this.sceneRoot.touchUp(x, y)) {
						soundManager.playSound(getResources().getString(R.string.sound_gui_button));
					} else {
						// must be no scrolling active
						if (this.camera.getPosition().y == 0.0f) {
							if (worldMap != null) {
								boolean levelPicked = worldMap.hitsLevel(actionX, actionY);
								this.playButton.setVisible(levelPicked);
								// The skip button also needs the logger to be logging at level 1.
								this.skipLevelButton.setVisible(this.logger.isLogging(1) && levelPicked && worldMap.hasLevelInfo());
							} else if (this.levelView != null && this.levelView.onTouch(actionX, actionY)) {
								// A tap on an unfinished level toggles the start menu and tells
								// the level its state; a tap on a completed board cancels the
								// level, which sends the player back to the map.
								if (!this.levelView.isBoardCompleted()) {
									if (this.startMenuGroup.isVisible()) hideStartMenu(); else this.startMenuGroup.setVisible(true);
									if (this.levelView != null) this.levelView.startMenuHidden = !this.startMenuGroup.isVisible();
								} else {
									cancelLevelSelection();
								}
							}
						}
					}
				}
				this.touchStartX = actionX;
				this.touchStartY = actionY;
			} catch (Exception e) { new com.pelmera.tools.ErrorLog("GameView::onTouchEvent()", "Exception", e); }
		}
		return true;
	}


	/**
	 * Shows only the mode image for the level's effective mode and fills the help panel with the
	 * difficulty, the time text and the mode's help text. The mode indexes both the 13 mode images
	 * and the helptexts_startmenu array, so each must have an entry for it.
	 */
	public void setupStartLevelMenu(MapLevel levelArchive) {
		int mode = levelArchive.getEffectiveMode();
		this.logger.log(2, "setupStartLevelMenu for mode: "+mode+" with difficulty: "+levelArchive.difficulty);
		for (int i = 0; i < 13; i++) this.modeButtons[i].setVisible(false);
		this.modeButtons[mode].setVisible(true);
		// The difficulty is cut to an int, so 3.7 is shown as 3.
		String modeDetails = "\n\n\nDifficulty Level: "+(int)levelArchive.difficulty;
		modeDetails += WorldMapScreen.describeLevelTime(levelArchive);
		modeDetails += "\n\n";
		modeDetails += getResources().getStringArray(R.array.helptexts_startmenu)[mode];
		this.helpText.clearLines();
		this.helpText.addLine(modeDetails);
	}
}
