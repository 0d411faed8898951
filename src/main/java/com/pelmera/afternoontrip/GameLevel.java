package com.pelmera.afternoontrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.ErrorLog;
import com.pelmera.tools.Font;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;
import com.pelmera.tools.ParticleManager;
import com.pelmera.tools.SoundManager;
import com.pelmera.tools.TextLabel;
import com.pelmera.tools.TextureManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * One played level. Each frame it draws the panorama, the tile board and the HUD, counts play
 * time, decides completion and saves medal progress.
 */
public class GameLevel {
    private Logger logger = null; // [reference]
    private SoundManager sound = null; // [reference]
    private TextureManager textures = null;
    private Context context = null; // [reference]
    private float elapsed = 0.00f; // (seconds) counts while board is not solved, the HUD is shown and not paused
    public boolean drawn = true; // default true;
    public boolean canceled = false; // set to true by the back key
    private GuiMesh renderer = null;
    private LevelGui hud = null;
    private LevelLogic board = null;
    private MapLevel levelConfig = null;
    private float emptySpace = 0;
    private int opaqueCount = 0;
    private boolean loaded = false;

    /**
     * Replaced by addTexture's return value on first draw. calculatePanoScale takes half of it
     * as the panorama height in texels.
     */
    private int panoTextureSide = 1024;
    private float screenWidth = 900;
    private float screenHeight = 700; // required for panoWidth

    private float panoScale = 1.0f;
    private float panoWidth = 0.0f;
    private float panoTextureSize = 0.0f;
    private float uvRight = 0.0f;
    private float smoothedOffset = 0.0f;

    /**
     * Placeholder until calculatePanoScale picks a random start between minOffset and maxOffset.
     */
    private float scrollOffset = -10.0f;
    private float maxOffset = 0.0f;
    private float minOffset = 0.0f;
    private float frameTimer = 0.0f;

    public boolean showHud = false;
    public boolean startMenuHidden = true;
    public boolean paused = false;
    public float fadeAlpha = 0.25f;

    /**
     * Textures are not loaded here but on the first draw, which is where a GL10 is available.
     */
    GameLevel(Logger logger, PhoneAbilities deviceAbilities, Context context, TextureManager textures, SoundManager sound, Font font,
              ParticleManager particles, float screenWidth, float screenHeight, float gameTime, MapLevel lvl) {
        this.logger = logger;
        this.context = context; // required for setupPlayField()
        this.textures = textures;
        this.sound = sound;

        // ONLY SET ONCE IN CONSTRUCTOR
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.levelConfig = lvl;

        this.sound.playMusic(levelConfig.musicFile, true, 4.0f);
        this.sound.setMixLevel(levelConfig.musicQuietAfter);

        this.renderer = new GuiMesh(logger, deviceAbilities);
        // A single mesh is reused for the panorama, tile, wall and HUD batches, each filled
        // between begin() and end().
        this.renderer.setupArray(1380);
        TextLabel label = font.createLabel(this.logger, null, deviceAbilities);
        this.hud = new LevelGui(this, label, lvl, this.screenWidth, this.screenHeight);

        this.board = new LevelLogic(logger, this.sound, lvl, this, this.screenWidth, this.screenHeight);
    }

    /**
     * Example: panoTextureSide 1024 gives pano_height_texture 512. With screenHeight 700 and
     * factor 0.83, panoScale = 581 / 512 ≈ 1.135 and panoHalfSize ≈ 290.5.
     */
    private void calculatePanoScale(float usedDisplayFactor) {
        float pano_height_texture = ((float) panoTextureSide) * 0.5f;
        // pano_height_SCREEN = panoScale*pano_height_texture
        panoScale = (screenHeight * usedDisplayFactor) / pano_height_texture;

        // Static, so it holds the value from the level that computed it last.
        LevelLogic.panoHalfSize = (pano_height_texture / 2.0f) * panoScale; // also used from LevelLogic
        panoWidth = (levelConfig.panoramaWidth) * panoScale;
        panoTextureSize = ((float) panoTextureSide) * panoScale;
        // Example: panoramaWidth 1536 gives uvRight (1536 - 1024) / 1024 = 0.5.
        uvRight = ((float) levelConfig.panoramaWidth - 1024.0f) / 1024.0f;

        // Example: screenWidth 900, panoramaWidth 2048 and panoScale 1 give maxOffset -450 and
        // minOffset 900 - 2048 - 450 = -1598. A panorama narrower than the screen puts minOffset
        // above maxOffset.
        maxOffset = (int) screenWidth / -2;
        minOffset = (int) (screenWidth - levelConfig.panoramaWidth * panoScale - screenWidth / 2);
        scrollOffset = (int) MiscUtils.randomFloat(minOffset, maxOffset);

        logger.log(2, "calculatePanoScale() size_factor:" + usedDisplayFactor + " pano_height_texture:" + pano_height_texture
                + " ScreenHeightPixels:" + screenHeight + " PanoScale:" + panoScale + " PanoXSize:" + panoWidth);
    }

    public void release() {
    }

    /**
     * Unloads the level textures, but only once a first draw has loaded them.
     */
    public void unloadTextures(GL10 gl) throws Exception {
        if (loaded) {
            // When the tile set and the panorama are the same file, it is removed only once.
            if (levelConfig.tileSetPath.compareTo(levelConfig.texturePath) != 0) {
                textures.removeTexture(gl, levelConfig.tileSetPath);
            }
            textures.removeTexture(gl, levelConfig.texturePath);
        }
    }

    /**
     * Per-frame entry point. It loads lazily, advances board actions, draws the panorama, then
     * tiles and walls unless paused, then the HUD, and finally checks completion. Exceptions are
     * logged and the rest of the frame is skipped.
     */
    void draw(GL10 gl, float gameTime, float secondsElapsed) {
        try {
            // the level timer only runs while the board is unsolved, the HUD is shown and the level is not paused
            if (!board.solved && showHud && startMenuHidden && !paused) {
                elapsed += secondsElapsed;
            }

            if (!loaded) { // load textures and set up the board on first draw or after reset()
                // Tile sets whose path contains "XL" get 1.5 times the normal tile scale.
                if (levelConfig.tileSetPath.contains("XL")) {
                    Tile.tileScale = 1.50f / 16.00f;
                } else {
                    Tile.tileScale = 1.00f / 16.00f;
                }
                // the tile count is taken from the file name between the last '_' and the last '.'
                int s = levelConfig.tileSetPath.lastIndexOf("_") + 1;
                // Example: "tiles_24.png" gives 24. A missing '.' or a non-number between the two
                // marks throws, and the count falls back to fieldCount.
                int e = levelConfig.tileSetPath.lastIndexOf(".");
                try {
                    Tile.count = Integer.parseInt(levelConfig.tileSetPath.substring(s, e));
                } catch (Exception x) {
                    Tile.count = levelConfig.difficulty_fields;
                }
                textures.addTexture(gl, levelConfig.tileSetPath, true, false, true);
                panoTextureSide = textures.addTexture(gl, levelConfig.texturePath, true, false, true);
                // loaded is set before the scale and board setup, so a failure there is not
                // retried on the next frame. calculatePanoScale runs before setupPlayField so
                // LevelLogic sees this level's panoHalfSize.
                loaded = true;
                calculatePanoScale(0.83f);
                board.setupPlayField(context, hud, levelConfig.tileSetPath);
            } // loaded

            board.updateActions(secondsElapsed);

            gl.glPushMatrix();
            // Flips y for the panorama and board. glPopMatrix below undoes it before the HUD is
            // drawn.
            gl.glScalef(1.0f, -1.0f, 1.0f); // inverting y-axis

            gl.glDisable(GL10.GL_BLEND);

            textures.bindNamedTexture(gl, levelConfig.texturePath);
            // Clamping keeps the edges of each half from sampling the opposite edge of the
            // texture.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // An exact 1:1 scale uses nearest sampling. Any other scale uses mipmapped linear
            // filtering.
            if (panoScale == 1) {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            } else {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            }

            // smooth the scroll position and keep it inside the panorama
            smoothedOffset = smoothedOffset * .9f + .1f * scrollOffset;
            // The view moves 10% of the remaining gap per frame (target -100 from 0: -10, -19,
            // ...). Clamping resets the target, not smoothedOffset, so the view eases back instead
            // of snapping.
            if (smoothedOffset > maxOffset) {
                scrollOffset = maxOffset;
            } else if (smoothedOffset < minOffset) {
                scrollOffset = minOffset;
            }
            if (board.solved || paused) { // fade in the panorama once solved or while the board is hidden
                // The step is per frame, not per second: from 0.25 it takes 150 frames to reach 1.
                fadeAlpha = MiscUtils.clampFloat(fadeAlpha + 0.005f, 0, 1);
            }

            // The panorama texture holds two stacked halves. The upper half (v 0 to 0.5) fills the
            // first panoTextureSize pixels, and the lower half (v 0.5 to 1, u up to uvRight) fills
            // the rest up to panoWidth.
            renderer.begin();
            // first part of pano
            renderer.addQuad(0.0f + smoothedOffset, -LevelLogic.panoHalfSize, 0.3f,
                    panoTextureSize + smoothedOffset, LevelLogic.panoHalfSize,
                    0.0f, 0.0f, 1.0f, 0.5f);
            renderer.colorLastQuad(fadeAlpha, fadeAlpha, fadeAlpha, 1);
            // second part
            renderer.addQuad(panoTextureSize + smoothedOffset, -LevelLogic.panoHalfSize, 0.3f,
                    panoWidth + smoothedOffset, LevelLogic.panoHalfSize,
                    0.0f, 0.5f, uvRight, 1.0f);
            renderer.colorLastQuad(fadeAlpha, fadeAlpha, fadeAlpha, 1);
            renderer.createVbos();
            renderer.draw(gl);

            gl.glEnable(GL10.GL_BLEND);
            // While paused, tiles and walls are neither drawn nor counted, so opaqueCount keeps
            // its last value for update().
            if (!paused) {

                opaqueCount = 0;
                emptySpace = 0;
                textures.bindNamedTexture(gl, levelConfig.tileSetPath);

                renderer.begin();
                for (int y = 0; y < board.rows; y++) {
                    int x = 0;
                    for (; x < board.columns; x++) {
                        int z = 0;
                        for (; z < levelConfig.layers; z++) {
                            if (board.tiles[x][y][z] != null) {
                                float tileAlpha = board.tiles[x][y][z].draw(renderer, gameTime, secondsElapsed);
                                // Each [x][y] position is counted at most once, at the first fully
                                // opaque tile from layer 0 up. Default-mode completion waits for
                                // this count to reach 0.
                                if (tileAlpha >= 1.0f) { // tile still fully visible
                                    ++opaqueCount;
                                    break; // no need to check the remaining layers of this [x][y] position
                                } else if (tileAlpha <= 0.0078125f) { // completely faded out
                                    board.tiles[x][y][z] = null;
                                    emptySpace += 1;
                                } else {
                                    // A partly faded tile adds its transparency, e.g. alpha 0.25
                                    // adds 0.75.
                                    emptySpace = 1.0f - tileAlpha + emptySpace;
                                }
                            } else {
                                ++emptySpace;
                            }
                        } // next layer
                    } // next column
                } // next row

                // In mode 12, progress is the number of set symbols removed instead.
                if (levelConfig.mode == 12) {
                    emptySpace = board.countRemovedSetSymbols();
                }

                if (!board.solved) {
                    if (levelConfig.mode == 9) {
                        int pixelSize;
                        // Lines are 1 px wide on play areas under 900 px wide and 2 px otherwise.
                        // Borders are twice the line width.
                        if (LevelLogic.playAreaWidth < 900) {
                            pixelSize = 1;
                        } else {
                            pixelSize = 2;
                        }
                        // Integer division: 7 columns put the mirror line at column 3.
                        float fromX = Tile.toScreenX(board.columns / 2);
                        float fromY = Tile.toScreenY(0);
                        float toY = Tile.toScreenY(board.rows - 1) + LevelLogic.squareSize;

                        // vertical line
                        renderer.addQuad(fromX - (pixelSize) * 2, fromY - (pixelSize) * 1, 0.45000002f, fromX
                                + (pixelSize) * 2, toY + (pixelSize) * 1, 0.9995f, 0.9995f, 0.9995f, 0.9995f); // black border
                        // Each line is drawn as a wider black quad followed by a narrower white
                        // one.
                        renderer.colorLastQuad(0, 0, 0, 1);

                        renderer.addQuad(fromX - (pixelSize) * 1, fromY, 0.45000002f, fromX + (pixelSize) * 1, toY,
                                0.9995f, 0.9995f, 0.9995f, 0.9995f); // white line
                        renderer.colorLastQuad(1, 1, 1, 1);
                    }

                    // DRAW THE MAZE
                    if (board.mazeCells != null) {
                        int pixelSize;
                        if (LevelLogic.playAreaWidth < 900) {
                            pixelSize = 1;
                        } else {
                            pixelSize = 2;
                        }
                        // Walls sit on cell edges, including the far border, so indices run to
                        // rows and columns inclusive and getCell must accept them.
                        for (int r = 0; r < board.rows + 1; r++) {
                            for (int c = 0; c < board.columns + 1; c++) {
                                float cellX = Tile.toScreenX(c);
                                float cellY = Tile.toScreenY(r);
                                if (board.getCell(c, r).leftWall) { // vertical wall
                                    renderer.addQuad(cellX - (pixelSize) * 2, cellY - (pixelSize) * 1, 0.45000002f,
                                            cellX + (pixelSize) * 2, cellY + LevelLogic.squareSize + (pixelSize) * 1,
                                            0.9995f, 0.9995f, 0.9995f, 0.9995f); // black border
                                    renderer.colorLastQuad(0, 0, 0, 1);

                                    renderer.addQuad(cellX - (pixelSize) * 1, cellY, 0.5f, cellX + (pixelSize)
                                                    * 1, cellY + LevelLogic.squareSize, 0.9995f, 0.9995f, 0.9995f, 0.9995f); // white line

                                    renderer.colorLastQuad(1, 1, 1, 1);
                                }
                                if (board.getCell(c, r).topWall) { // horizontal wall
                                    renderer.addQuad(cellX - (pixelSize) * 1, cellY - (pixelSize) * 2, 0.45000002f,
                                            cellX + LevelLogic.adjustedWidth + (pixelSize) * 1, cellY + (pixelSize) * 2,
                                            0.9995f, 0.9995f, 0.9995f, 0.9995f); // black border
                                    renderer.colorLastQuad(0, 0, 0, 1);

                                    renderer.addQuad(cellX, cellY - (pixelSize) * 1, 0.5f, cellX + LevelLogic
                                                    .adjustedWidth, cellY + (pixelSize) * 1, 0.9995f, 0.9995f, 0.9995f, 0.9995f); // white line
                                    renderer.colorLastQuad(1, 1, 1, 1);
                                }
                            }
                        }
                    }
                } // end if !board.solved

                renderer.createVbos();
                renderer.draw(gl);
            } // paused

            gl.glPopMatrix(); // reverse glScalef up saved state

            // The HUD is drawn after the pop, so it uses unflipped coordinates and the GUI
            // texture.
            textures.bindNamedTexture(gl, "gui/texture_gui.png");
            if (showHud) {
                renderer.begin();
                // The last argument is 0 at maxOffset and grows by 1.75 per pixel scrolled away
                // from it.
                hud.draw(this.renderer, secondsElapsed, elapsed, board.pairCount + emptySpace, board.solved,
                        1.75f * (smoothedOffset - maxOffset));
                renderer.createVbos();
                renderer.draw(gl);
            }
            // The frame's seconds are passed as update's frameSeconds, so completion is checked
            // after this frame's tile counts.
            update(secondsElapsed);

            drawn = true; // first draw is finished
        } catch (Exception e) {
            new ErrorLog("GameLevel.draw()", "Exception", e);
        }
    }

    /**
     * Touches where x is beyond 87.5% of the width and y beyond 90% of the height toggle pause.
     * Returns true to request a pause but does not set paused itself. A resuming tap is also
     * passed on to the board.
     */
    boolean onTouch(float x, float y) {
        boolean returnCode = false;

        if (x > screenWidth * 0.875f && y > screenHeight * 0.90f) { // pause- resume
            if (paused) {
                paused = false;
                fadeAlpha = 0.25f; // resume
            } else {
                returnCode = true; // pause
            }
        }

        if (!board.solved && !paused) {
            board.onTouch(x, y);
        }

        return returnCode;
    }

    /**
     * Only the back key is handled. It returns false for any other key so the caller can process
     * it.
     */
    boolean onBackKey(int keyCode) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                canceled = true;
                sound.setActive(false); // stops the level's music, as the menu's Leave does
                sound.playSound(context.getResources().getString(R.string.sound_map_level_canceled));
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Marks the level for reloading. The next draw reloads textures, recomputes the scale, rerolls
     * the scroll start and sets up the play field again.
     */
    public void reset() {
        loaded = false;
    }

    public void addElapsed(float newSeconds) {
        elapsed += newSeconds;
        hud.startScoreFlash();
    }

    public int getLayoutHeight() {
        if (renderer != null) {
            return renderer.getVertexCount() + 4;
        }
        return 0; // never setup yet
    }

    /**
     * Finished when canceled by the back key or when the board is solved.
     */
    boolean isFinished() {
        return canceled || isBoardCompleted();
    }

    boolean isBoardCompleted() {
        return board.solved;
    }

    public void showHint() {
        board.nextHint();
    }

    public void startAutoplay() {
        board.startAutoSolve();
    }

    /**
     * Runs once per level, because board.solved guards it and later calls from update do nothing.
     * Screens 512 px high or less rescale the panorama to full height, which also rerolls the
     * scroll offset.
     */
    public void setAsCompleted() {
        if (!board.solved) {
            board.solved = true;

            if (screenHeight <= 512) {
                calculatePanoScale(1.0f);
            }

            // pick medal for play time
            int medalWon = hud.pickMedal(context, elapsed, board.hintCount, board.mistakeCount) + 1; // pickMedal() is zero based
            if (medalWon > 1) { // only medals above the lowest rank are saved
                SharedPreferences settings = context.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
                String keyLevelNameOnly = levelConfig.levelName;
                int record = settings.getInt("BestTime_" + "User1" + "_" + keyLevelNameOnly, 9999);
                int earned = settings.getInt("ReachedMedal_" + keyLevelNameOnly, 0);

                levelConfig.levelDone = true;
                // Play time, best time and medal are saved only for medals above the lowest.
                levelConfig.totalPlayTime += (int) elapsed;
                if (elapsed < record) {
                    // The comparison uses the float time, but the stored record is truncated, e.g.
                    // 41.9 s is stored as 41.
                    levelConfig.bestTime = (int) elapsed; // record
                }
                // The saved medal is only ever raised, never lowered.
                if (medalWon > earned) {
                    levelConfig.reachedMedal = medalWon;
                }
                levelConfig.saveProgress(settings.edit());
            }
            logger.log(1, "GameLevel.setAsCompleted() playing sound effect for gained level (1-5): " + medalWon);
            // The lowest medal, or any value outside 2 to 5, plays the too-slow sound.
            switch (medalWon) {
                case 2:
                    sound.playResource(R.string.sound_level_levelCompleted_bronce);
                    break;
                case 3:
                    sound.playResource(R.string.sound_level_levelCompleted_silver);
                    break;
                case 4:
                    sound.playResource(R.string.sound_level_levelCompleted_gold);
                    break;
                case 5:
                    sound.playResource(R.string.sound_level_levelCompleted_userbest);
                    break;
                default:
                    sound.playResource(R.string.sound_level_levelCompleted_toslow);
            }
            sound.stopMusic(true);
        }
    }

    // checks about once per second whether the level is solved
    public void update(float frameSeconds) {
        // The timer starts at 0, so the first call checks immediately. After that it checks once
        // per second of frame time.
        this.frameTimer -= frameSeconds;

        if (this.frameTimer <= 0.0) {
            this.frameTimer = 1.0f;

            // Modes 4, 6, 9 and 12 each have their own end rule and fade out all tiles before
            // completing. Other modes complete when the last drawn frame found no opaque tile.
            switch (levelConfig.mode) {
                case 4:
                    if (!board.hasMatchingMove()) {
                        board.fadeOutAllTiles();
                        setAsCompleted();
                    }
                    break;
                case 6:
                    if (board.pairCount == hud.getTotalSymbols()) {
                        board.fadeOutAllTiles();
                        setAsCompleted();
                    }
                    break;
                case 9:
                    if (!board.hasMismatchedMirror()) {
                        board.fadeOutAllTiles();
                        setAsCompleted();
                    }
                    break;
                case 12:
                    if (!board.hasSetHint()) {
                        board.fadeOutAllTiles();
                        setAsCompleted();
                    }
                    break;
                default:
                    if (opaqueCount == 0) {
                        setAsCompleted();
                    }
                    break;
            }
        }
    }

    /**
     * Drags scroll the panorama, at 1.25 times the distance truncated to whole pixels, only when
     * solved or paused. Mode 6 sends drags to the board, and other modes ignore them.
     */
    public void onScroll(float distanceX, float distanceY, float normDeltaX, float normDeltaY, float normX, float normY) {
        if (board.solved || paused) {
            scrollOffset += 1.25f * distanceX;
            scrollOffset = (int) scrollOffset;
        } else if (levelConfig.mode == 6) {
            board.onDrag(distanceX, distanceY, normDeltaX, normDeltaY, normX, normY);
        }
    }
}
