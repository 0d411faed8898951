/*
 * Plays levels through the running view as a player would. start() seeds preferences, loads the
 * game, swaps in a SoundManager that records each sound effect and music stop, and scrolls to the
 * map page. Helpers pick a level by dragging the map and tapping it, tap tiles by their grid cell,
 * and read private state such as the board and elapsed with GameHost.field. Checks rest on the
 * recorded sounds, tile alpha (below 1 means taken), elapsed time and preferences. Each test ends
 * with noErrors, which fails on any error log except from SoundPool.
 */
package com.pelmera.afternoontrip;

import static com.pelmera.afternoontrip.GameHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import com.pelmera.tools.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Levels as a player meets them: the intro dialog, each play mode of the level map, the level menu,
 * completion with its medal and the back key, all through taps on the running view.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    private GameHost host;
    /** Sound files the game asked for, and "stop" where it stopped the music. */
    private final List<String> sounds = new ArrayList<String>();

    @Test
    public void introClosesOnItsHelpTextAndStartsTheClock() throws Exception {
        // start() marks Amsterdam done, so it can be picked, and enter leaves the intro dialog
        // open.
        start();
        enter("Amsterdam");
        assertTrue(host.view.modeSelectGroup.isVisible());
        assertFalse(host.view.levelView.showHud);
        host.seconds(1);
        assertEquals("no time before the level starts", 0, elapsed(), 0);

        host.tap(host.find(DismissPanelButton.class));
        assertFalse(host.view.modeSelectGroup.isVisible());
        assertTrue(host.view.levelView.showHud);
        host.seconds(1);
        assertCost(1, elapsed());
        // 600 frames are 30 s of device time, so with the second before it the clock should show
        // about 31 s.
        host.frames(600); // idle frames of the device's clock
        assertCost(31, elapsed());
        noErrors();
    }

    @Test
    public void pairModes() throws Exception {
        start();
        for (String name : new String[] { "Rome", "Kyoto", "Cairo", "Lima", "Sydney", "Madrid" }) {
            // play enters and starts the level and returns its board, read from the level view.
            LevelLogic board = play(name);
            if (name.equals("Kyoto")) { // two layers: a pick takes the upper tile and uncovers the lower one
                Tile[] pair = pairs(tops(board));
                tap(pair[0]);
                tap(pair[1]);
                // Index 1 of the cell's stack is the lower tile; alpha 1 means it is now fully
                // shown.
                assertEquals(1, board.tiles[pair[0].col][pair[0].row][1].getAlpha(), 0);
            }
            if (name.equals("Cairo")) { // hidden pairs: a wrong pair costs 1.5 s
                Tile a = tops(board).get(0);
                float before = elapsed();
                tap(a);
                // other with false returns a top tile of a different symbol, so the pair is wrong.
                tap(other(board, a, false));
                assertEquals("select_mistake.wav", last());
                assertCost(1.5f, elapsed() - before);
            }
            if (name.equals("Lima") || name.equals("Madrid")) // few pairs, sets: some tiles are never picked
                assertTrue(tops(board).stream().anyMatch(t -> !pickable(name, board).contains(t) || other(board, t, true) == null));
            // pickable is rebuilt each round because taken tiles fade below alpha 1 and leave
            // tops; the loop ends when pairs finds no matching pair.
            for (Tile[] pair = pairs(pickable(name, board)); pair != null; pair = pairs(pickable(name, board))) {
                tap(pair[0]);
                tap(pair[1]);
                assertEquals(name, "select_correct.wav", last());
                assertTrue(pair[0].getAlpha() < 1 && pair[1].getAlpha() < 1);
                host.seconds(0.2f);
            }
            // Time for the last tiles to finish fading before board.solved is read.
            host.seconds(1.5f);
            assertTrue(name + " solved", board.solved);
            back();
            if (host.view.rightPanelGroupB.isVisible()) back(); // closes the score panel that a new result opens over the map
        }
        noErrors();
    }

    @Test
    public void pathModes() throws Exception {
        start();
        // Shisen-Sho: a pair must connect with at most two bends, and the field can be cleared
        LevelLogic board = play("Beijing");
        Tile[] far = null;
        // Keeps the last same-symbol pair with no connection; if every pair connects, far stays
        // null and the mistake check is skipped.
        for (Tile a : tops(board))
            for (Tile b : tops(board))
                if (a != b && a.getType() == b.getType() && board.pathFinder.findConnection(a.col, a.row, b.col, b.row) == null) far = new Tile[] { a, b };
        if (far != null) {
            tap(far[0]);
            tap(far[1]);
            assertEquals("select_mistake.wav", last());
        }
        // findAnyMatch is asked again after each pair, since every removal changes which paths are
        // open.
        for (TileConnection link = board.pathFinder.findAnyMatch(); link != null; link = board.pathFinder.findAnyMatch()) {
            tap(link.tileA);
            tap(link.tileB);
            assertEquals("select_correct.wav", last());
        }
        host.seconds(1.5f);
        assertTrue(board.solved);
        back();

        // maze: a pair must connect through the open maze
        board = play("Toronto");
        Tile[] walled = null;
        // The test expects at least one same-symbol pair blocked by the maze; otherwise walled
        // stays null and the taps below fail.
        for (Tile a : tops(board))
            for (Tile b : tops(board))
                if (a != b && a.getType() == b.getType() && !board.isPathFree(a.col, a.row, b.col, b.row, 0)) walled = new Tile[] { a, b };
        tap(walled[0]);
        tap(walled[1]);
        // The mistake is not the last sound recorded, so the check looks one back.
        assertEquals("select_mistake.wav", sounds.get(sounds.size() - 2));
        tap(walled[1]); // the second pick stayed selected: unselect it
        // The last two entries of undoStack are the pair the test clears by hand, so the hint must
        // play some other pair.
        java.util.Vector<?> placed = (java.util.Vector<?>) field(board, "undoStack"); // a hint plays the pair placed last
        Tile last = (Tile) placed.get(placed.size() - 1), lastButOne = (Tile) placed.get(placed.size() - 2);
        tap(last); // the player clears that pair first
        tap(lastButOne);
        // Counted after that pair is gone, so the hint must take exactly two more tiles.
        int left = tops(board).size();
        corner();
        host.tap(host.find(LevelHintButton.class));
        host.seconds(1.5f);
        assertEquals("the hint plays a pair still on the board", left - 2, tops(board).size());
        while (!board.solved) {
            Tile[] pair = null;
            // The search is redone each round on the current board; the last free pair found is
            // played.
            for (Tile a : tops(board))
                for (Tile b : tops(board))
                    if (a != b && a.getType() == b.getType() && board.isPathFree(a.col, a.row, b.col, b.row, 0)) pair = new Tile[] { a, b };
            tap(pair[0]);
            tap(pair[1]);
            assertEquals("select_correct.wav", last());
            host.seconds(1.2f);
        }
        back();

        // drop: only the bottom row can be picked, and the columns above drop
        board = play("Nairobi");
        // The top-left tile is not in the bottom row (for boards of more than one row), so picking
        // it is a mistake.
        tap(board.tiles[0][0][0]);
        assertEquals("select_mistake.wav", last());
        int bottom = board.rows - 1;
        while (!board.solved) {
            List<Tile> row = new ArrayList<Tile>();
            for (Tile t : tops(board)) if (t.row == bottom) row.add(t);
            Tile[] pair = pairs(row);
            // The tile one row above pair[0], which should fall into the bottom row once the pair
            // goes; null if that cell is empty.
            Tile above = board.tiles[pair[0].col][bottom - 1][0];
            tap(pair[0]);
            tap(pair[1]);
            assertEquals("select_correct.wav", last());
            assertTrue(above == null || board.tiles[above.col][bottom][0] == above);
            host.seconds(1.2f);
        }
        back();
        noErrors();
    }

    @Test
    public void chainsDifferenceAndSlide() throws Exception {
        start();
        // chains: all copies of a symbol are picked before they go
        LevelLogic board = play("Oslo");
        Tile first = tops(board).get(0);
        // The first tile is tapped again after the mistake and must then be unselected.
        tap(first);
        tap(other(board, first, false));
        assertEquals("select_mistake.wav", last());
        tap(first);
        assertEquals("select_unselect.wav", last());
        while (!tops(board).isEmpty()) {
            int type = tops(board).get(0).getType();
            // Taps every visible copy of one symbol; only the last tap completes the chain and
            // plays the correct sound.
            for (Tile t : tops(board)) if (t.getType() == type) tap(t);
            assertEquals("select_correct.wav", last());
        }
        host.seconds(1.5f);
        assertTrue(board.solved);
        back();

        // difference: a tap on a tile whose mirror differs; a wrong tap costs more each time
        board = play("Paris");
        // The tile at column x is compared with its mirror at x + half.
        int half = board.columns / 2;
        // Two wrong taps: the first costs 1 s, the second 2 s.
        for (int cost = 1; cost <= 2; cost++) {
            float before = elapsed();
            tap(mirrored(board, half, true));
            assertEquals("select_mistake.wav", last());
            assertCost(cost, elapsed() - before);
        }
        for (Tile t = mirrored(board, half, false); t != null; t = mirrored(board, half, false)) {
            tap(t);
            assertEquals("select_correct.wav", last());
            // Tapping the left tile also fades its mirror in the right half.
            assertTrue(board.tiles[t.col + half][t.row][0].getAlpha() < 1);
        }
        host.seconds(3); // the mirrors count until their tiles have faded out
        assertTrue(board.solved);
        back();

        // slide: a drag moves a row (or column) round, and pairs are counted as adjacent copies
        board = play("Delhi");
        int[] row = new int[board.columns];
        // Row 1's symbols before the drag, to compare after the shift.
        for (int x = 0; x < board.columns; x++) row[x] = board.tiles[x][1][0].getType();
        float y = rowY(1);
        // Drags from the centre of column 0 to the centre of column 1 on row 1, one column to the
        // right.
        host.drag(0.5f * LevelLogic.adjustedWidth, y, 1.5f * LevelLogic.adjustedWidth, y);
        for (int x = 0; x < board.columns; x++) {
            // A right shift with wrap-around: with 6 columns, column 0 now holds what column 5
            // held. Each tile's col is updated to its new place.
            assertEquals(row[(x + board.columns - 1) % board.columns], board.tiles[x][1][0].getType());
            assertEquals(x, board.tiles[x][1][0].col);
        }
        java.util.Map<Integer, Integer> touching = touching(board);
        for (int x = 0; x < board.columns; x++)
            for (int yy = 0; yy < board.rows; yy++) // each tile shows how often its copies touch
                assertEquals(touching.get(board.tiles[x][yy][0].getType()), field(board.tiles[x][yy][0], "colorIndex"));
        // pairCount equals the number of symbols that touch more than once, by the touching map.
        assertEquals(touching.values().stream().filter(n -> n > 1).count(), board.pairCount);
        noErrors();
    }

    @Test
    public void levelMenu() throws Exception {
        start(); // Amsterdam was done before, so the menu offers its panorama
        enterAndStart("Amsterdam");
        LevelLogic board = board();
        // The corner opens the menu, and the next corner tap closes it.
        corner();
        assertTrue(host.view.startMenuGroup.isVisible());
        host.seconds(1);
        float paused = elapsed();
        corner();
        assertFalse(host.view.startMenuGroup.isVisible());
        host.seconds(1);
        assertCost(1, elapsed() - paused); // the clock runs again once the corner closed the menu

        corner();
        host.tap(host.find(CloseLevelMenuButton.class));
        assertFalse(host.view.startMenuGroup.isVisible());

        corner();
        host.tap(host.find(LevelSettingsButton.class));
        host.settle();
        // The settings page lies one screen plus one pixel below the level, within a pixel.
        assertEquals(-(host.height + 1), host.view.camera.getPosition().y, 1);
        host.tap(host.find(SettingsButton.class));
        host.settle();

        for (int cost = 1; cost <= 2; cost++) { // a hint shows and plays the next pair, and costs more each time
            corner();
            float before = elapsed();
            host.tap(host.find(LevelHintButton.class));
            assertCost(cost, elapsed() - before);
            host.seconds(1.5f);
            assertEquals("select_correct.wav", last());
        }
        // After the two hint pairs, the test expects 20 top tiles left.
        assertEquals(20, tops(board).size());

        corner();
        host.tap(host.find(ShowPanoButton.class));
        assertTrue(host.view.levelView.paused);
        // Triangles drawn in one frame while the panorama shows, compared with the board's count
        // later.
        int drawn = trianglesPerFrame();
        float before = elapsed();
        // Eight seconds with the level paused: elapsed must not change.
        host.seconds(8);
        assertEquals(before, elapsed(), 0);
        assertEquals("the panorama shows in full light", 1, host.view.levelView.fadeAlpha, 0);
        float offset = (Float) field(host.view.levelView, "scrollOffset");
        float middle = ((Float) field(host.view.levelView, "minOffset") + (Float) field(host.view.levelView, "maxOffset")) / 2;
        // Drags toward the middle of the scroll range, so the offset cannot be stopped at
        // minOffset or maxOffset.
        float dx = offset > middle ? -150 : 150;
        host.drag(640, 300, 640 + dx, 300);
        host.seconds(0.5f);
        // The panorama scrolls 1.25 units per dragged pixel, within 10: a 150-pixel drag moves it
        // by about 187.5.
        assertEquals(offset + 1.25f * dx, (Float) field(host.view.levelView, "scrollOffset"), 10);
        corner();
        assertFalse(host.view.levelView.paused);
        assertTrue("the board shows again", trianglesPerFrame() > drawn);

        corner();
        host.tap(host.find(AutoplayButton.class));
        // Autoplay gets at most 40 s of device time to clear the board.
        for (int i = 0; i < 40 && !board.solved; i++) host.seconds(1);
        assertTrue(board.solved);

        corner(); // leaves the solved level
        host.settle();
        // Rome, marked unplayed here, is entered to test leaving an unsolved level through the
        // menu.
        enterAndStart("Rome");
        corner();
        host.tap(host.find(LevelLeaveButton.class));
        host.settle();
        assertNull(host.view.levelView);
        assertNotNull(host.view.worldMap);
        noErrors();
    }

    @Test
    public void completionStoresTheMedalAndUnlocksTheNextDifficulty() throws Exception {
        // Every level but these two starts done, and Moscow has a best time of 100 s, medal 3 and
        // 300 s of play seeded.
        start("Amsterdam", "Santiago"); // all else done; Moscow before in 100 s with silver
        assertFalse("difficulty 2 waits for difficulty 1", canPick("Santiago"));
        LevelLogic board = play("Amsterdam");
        // Waiting 30 s first makes the stored best time at least 30 s.
        host.seconds(30);
        playPairs(board);
        host.seconds(1.5f);
        assertTrue(sounds.contains("completed_gold.wav"));
        float solvedAt = elapsed();
        host.seconds(1);
        assertEquals("no time once solved", solvedAt, elapsed(), 0);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("LevelDone_Amsterdam", false));
        int time = prefs.getInt("BestTime_User1_Amsterdam", 0);
        assertTrue(time >= 30 && time < 60);
        assertEquals(4, prefs.getInt("ReachedMedal_Amsterdam", 0));
        // No earlier play time is seeded for Amsterdam, so its total equals this one run.
        assertEquals(time, prefs.getInt("TotalPlayTime_Amsterdam", 0));
        corner(); // leaves the solved level
        host.settle();
        assertTrue(host.level("Amsterdam").levelDone);
        assertTrue("difficulty 2 is playable now", canPick("Santiago"));

        board = play("Moscow"); // own best: done before, now faster
        playPairs(board);
        host.seconds(1.5f);
        assertTrue(sounds.contains("completed_best.wav"));
        // Faster than the seeded 100 s, with medal 5 and a total of at least the seeded 300 s.
        assertTrue(prefs.getInt("BestTime_User1_Moscow", 0) < 100);
        assertEquals(5, prefs.getInt("ReachedMedal_Moscow", 0));
        assertTrue(prefs.getInt("TotalPlayTime_Moscow", 0) >= 300);

        // With Santiago marked done every listed level is done, so leaving Moscow should move the
        // camera to the page above the map.
        prefs.edit().putBoolean("LevelDone_Santiago", true).commit();
        back();
        assertEquals("every level done: the game is completed", host.height + 1, host.view.camera.getPosition().y, 1);
        noErrors();
    }

    @Test
    public void backKeyLeavesTheLevelAndReleasesItsTextures() throws Exception {
        start();
        enterAndStart("Amsterdam");
        String tiles = "tilesets/block_shapes_128.png", pano = "textures/pano_harbour.jpg";
        // Both textures are loaded first so the test can check that leaving releases them.
        host.view.textureManager.getTextureId(tiles);
        host.view.textureManager.getTextureId(pano);
        corner(); // with the menu open

        // Cleared so that only the sounds caused by the back key are checked.
        sounds.clear();
        back();
        assertTrue(sounds.contains("level_canceled.wav"));
        assertTrue("the level's music stops", sounds.contains("stop"));
        assertNull(host.view.levelView);
        assertNotNull(host.view.worldMap);
        assertFalse(host.view.startMenuGroup.isVisible());
        // The map page sits at camera y 0.
        assertEquals(0, host.view.camera.getPosition().y, 0);
        for (String texture : new String[] { tiles, pano }) {
            try {
                // The test expects getTextureId to throw for a texture that leaving has released.
                host.view.textureManager.getTextureId(texture);
                fail(texture + " still loaded");
            } catch (Exception expected) {
            }
        }
        noErrors();
    }

    // ---- helpers ----

    /** Starts the game on the map page; prefs mark Amsterdam done, or every level but the named ones. */
    private void start(String... notDone) throws Exception {
        // 1280×720; the 640 and 360 used in canPick are its centre.
        host = new GameHost(1280, 720);
        SharedPreferences.Editor edit = prefs().edit();
        // With no names, only Amsterdam is done, with a best time of 50 s.
        if (notDone.length == 0) edit.putBoolean("LevelDone_Amsterdam", true).putInt("BestTime_User1_Amsterdam", 50);
        else {
            String[] all = { "Amsterdam", "Rome", "Kyoto", "Cairo", "Lima", "Oslo", "Delhi", "Beijing", "Sydney", "Paris",
                    "Toronto", "Nairobi", "Madrid", "Moscow", "Santiago", "Havana", "Bangkok", "Denver", "Reykjavik" };
            for (String name : all) if (!java.util.Arrays.asList(notDone).contains(name)) edit.putBoolean("LevelDone_" + name, true);
            edit.putInt("BestTime_User1_Moscow", 100).putInt("ReachedMedal_Moscow", 3).putInt("TotalPlayTime_Moscow", 300);
        }
        // Written before host.load() runs the loading steps and builds the map.
        edit.commit();
        host.load();
        // Put in after loading, so loading's sounds are not recorded; each override records, then
        // calls super so the sound still plays.
        SoundManager recorder = new SoundManager(host.activity) {
            @Override
            public int playSoundEffect(String path, float pitch) {
                sounds.add(path);
                return super.playSoundEffect(path, pitch);
            }

            @Override
            public void stopMusic(boolean stop) {
                sounds.add("stop");
                super.stopMusic(stop);
            }
        };
        recorder.setLogger(AfternoonTripGameView.logger);
        host.view.soundManager = recorder;
        host.settle();
        // Tapping ScrollStoryButton, then settling, brings the camera to the map page.
        host.tap(host.find(ScrollStoryButton.class));
        host.settle();
    }

    private SharedPreferences prefs() {
        return host.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, 0);
    }

    /** Drags the map until the level is near the middle, then taps it; true if the play button shows. */
    private boolean canPick(String name) {
        MapLevel level = host.level(name);
        float[] p = host.mapToScreen(level.mapX, level.mapY);
        // Drags by the level's offset from the centre divided by 1.25, the map's scroll factor; a
        // level at x = 1140 is 500 px right, so the drag goes 400 px left.
        host.drag(640, 360, 640 - (p[0] - 640) / 1.25f, 360 - (p[1] - 360) / 1.25f);
        // 80 frames (4 s) let the map come to rest before the level's new screen point is read.
        host.frames(80);
        p = host.mapToScreen(level.mapX, level.mapY);
        host.tap(p[0], p[1]);
        // find must return the button; if it is missing this throws rather than returning false.
        return host.find(PlaySelectedLevelButton.class).isVisible();
    }

    private void enter(String name) {
        assertTrue(name + " can be picked", canPick(name));
        host.tap(host.find(PlaySelectedLevelButton.class));
        // Three frames for the level view to appear after the play button.
        host.frames(3);
        assertNotNull(host.view.levelView);
    }

    private void enterAndStart(String name) {
        enter(name);
        host.tap(host.find(StartLevelButton.class));
        assertTrue(host.view.levelView.showHud);
    }

    private LevelLogic play(String name) throws Exception {
        enterAndStart(name);
        return board();
    }

    private void back() {
        // Calls the view's key handler directly, with no activity dispatch in between.
        host.view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.frames(3);
        host.settle();
    }

    private void corner() {
        // Five pixels in from the bottom-right corner, the spot that opens and closes the level
        // menu.
        host.tap(host.width - 5, host.height - 5);
    }

    private float rowY(float row) {
        // Screen y (down) of a row's centre: the board's top edge is height/2 − panoHalfSize, so
        // row 1 lies at 360 − panoHalfSize + 1.5·squareSize on a 720-high screen.
        return host.height / 2f - LevelLogic.panoHalfSize + (row + 0.5f) * LevelLogic.squareSize;
    }

    private void tap(Tile t) {
        // Column centres are adjustedWidth apart, starting at the left edge of the screen.
        host.tap((t.col + 0.5f) * LevelLogic.adjustedWidth, rowY(t.row));
    }

    /** Play time added: the given seconds, and less than half a second of frames around them. */
    private static void assertCost(float seconds, float added) {
        // Accepts values above seconds − 0.01 and below seconds + 0.5: a 1 s cost may read from
        // 0.99 to 1.49.
        assertTrue(added + " s for " + seconds, added > seconds - 0.01f && added < seconds + 0.5f);
    }

    private String last() {
        return sounds.get(sounds.size() - 1);
    }

    private LevelLogic board() throws Exception {
        return (LevelLogic) field(host.view.levelView, "board");
    }

    private static LevelSets sets(LevelLogic board) {
        try {
            return (LevelSets) field(board, "setsLogic");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private float elapsed() throws Exception {
        return (Float) field(host.view.levelView, "elapsed");
    }



    private int trianglesPerFrame() {
        // The difference between the GL triangle totals before and after one frame is that frame's
        // count.
        int before = host.gl.drawnElements.getOrDefault(android.opengl.GLES10.GL_TRIANGLES, 0);
        host.frames(1);
        return host.gl.drawnElements.getOrDefault(android.opengl.GLES10.GL_TRIANGLES, 0) - before;
    }

    /** Visible tiles that no other visible tile covers. */
    private static List<Tile> tops(LevelLogic board) {
        List<Tile> tops = new ArrayList<Tile>();
        // Cells are read column by column; in each cell the first fully visible tile in stack
        // order counts, and break skips the layers under it.
        for (int x = 0; x < board.columns; x++)
            for (int y = 0; y < board.rows; y++)
                for (Tile t : board.tiles[x][y])
                    if (t != null && t.getAlpha() >= 1) {
                        tops.add(t);
                        break;
                    }
        return tops;
    }

    /** The tiles to pair up; in the sets mode only those of its sets. */
    private static List<Tile> pickable(String level, LevelLogic board) {
        List<Tile> tiles = tops(board);
        // Only Madrid is filtered; every other level keeps all top tiles.
        if (level.equals("Madrid")) tiles.removeIf(t -> !sets(board).containsSymbol(t.getType()));
        return tiles;
    }

    private static Tile[] pairs(List<Tile> tiles) {
        // Returns the first same-symbol pair in list order, or null when none is left, which ends
        // the pairing loops.
        for (Tile a : tiles)
            for (Tile b : tiles)
                if (a != b && a.getType() == b.getType()) return new Tile[] { a, b };
        return null;
    }

    private static Tile other(LevelLogic board, Tile tile, boolean sameType) {
        // With sameType true it returns another copy of the tile's symbol, with false a tile of a
        // different symbol; null when there is none.
        for (Tile t : tops(board)) if (t != tile && (t.getType() == tile.getType()) == sameType) return t;
        return null;
    }

    private void playPairs(LevelLogic board) throws Exception {
        for (Tile[] pair = pairs(tops(board)); pair != null; pair = pairs(tops(board))) {
            tap(pair[0]);
            tap(pair[1]);
            assertTrue("the pair was taken", pair[0].getAlpha() < 1);
        }
    }

    /** A left-half tile whose mirror matches it (or differs from it), still in play. */
    private static Tile mirrored(LevelLogic board, int half, boolean matching) {
        for (int y = 0; y < board.rows; y++)
            for (int x = 0; x < half; x++) {
                Tile left = board.tiles[x][y][0], right = board.tiles[x + half][y][0];
                // Empty cells and left tiles already taken are skipped; a right tile that is
                // fading still counts.
                if (left == null || right == null || left.getAlpha() < 1) continue;
                // A pair matches only if both symbol and rotation agree.
                boolean same = left.getType() == right.getType() && left.isRotated() == right.isRotated();
                if (same == matching) return left;
            }
        return null;
    }

    /** For each symbol, how often its copies lie side by side on the board. */
    private static java.util.Map<Integer, Integer> touching(LevelLogic board) {
        java.util.Map<Integer, Integer> touching = new java.util.HashMap<Integer, Integer>();
        for (int x = 0; x < board.columns; x++)
            for (int y = 0; y < board.rows; y++) {
                // Every cell must hold a tile, or this throws; adding 0 puts each symbol in the
                // map even when its copies never touch.
                int type = board.tiles[x][y][0].getType();
                touching.merge(type, 0, Integer::sum);
                // Only the right and lower neighbours are compared, so each touching pair counts
                // once: three copies in one row give 2.
                if (x + 1 < board.columns && board.tiles[x + 1][y][0].getType() == type) touching.merge(type, 1, Integer::sum);
                if (y + 1 < board.rows && board.tiles[x][y + 1][0].getType() == type) touching.merge(type, 1, Integer::sum);
            }
        return touching;
    }

    private static void noErrors() {
        // Any log at ERROR level or above fails the test, except those tagged SoundPool.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= Log.ERROR && item.tag != null && !item.tag.equals("SoundPool")) fail(item.tag + ": " + item.msg + " " + item.throwable);
    }
}
