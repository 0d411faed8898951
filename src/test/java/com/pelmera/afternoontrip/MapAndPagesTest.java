/*
 * Drives the running game view through a GameHost at 1280x720 and checks what each tap, drag,
 * pinch or back key changes: the title page, the map's selection, panning and zoom, the intro
 * dialog, the map filter, the side menu's pages, the online score group, the settings, the credits
 * and the exit dialog. Every test calls start() and then usually toMap(); the other helpers act on
 * that host. Checks read private state by name through GameHost.field and compare stored
 * preferences. After each test, any error logged under a com.pelmera tag fails it.
 */
package com.pelmera.afternoontrip;

import static com.pelmera.afternoontrip.GameHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelmera.tools.GuiBase;
import com.pelmera.tools.TextPanel;
import com.pelmera.tools.Vector2;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The map, the pages around it and their menus, each job followed from taps on the running view. */
@RunWith(RobolectricTestRunner.class)
public class MapAndPagesTest {
    /**
     * The same preferences file the game view reads and writes, so tests can seed it before
     * start() and read back what the game stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);

    /**
     * MapLevelSet.filterIndex and CyclicStringList.rotation are static, so setting them here gives
     * every test the same starting filter and rotation whatever order the tests run in.
     */
    @Before
    public void resetFilter() {
        MapLevelSet.filterIndex = 6;
        CyclicStringList.rotation = 0;
    }

    @After
    public void noErrorLogged() {
        // Runs after every test and fails it on the first error-level log line whose tag begins
        // with com.pelmera; warnings and other tags pass.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.tag + ": " + item.msg, item.type == Log.ERROR && item.tag.startsWith("com.pelmera"));
    }

    @Test
    public void titlePageSwitchesMusicAndStartsTheTrip() {
        GameHost host = start();
        TextPanel music = host.find(MusicMenuButton.class);
        // Each tap flips the music between off and on, so the stored MusicVolume and the sound
        // manager's scale go 0 and then back to 1.
        host.tap(music);
        assertEquals(0, prefs.getInt("MusicVolume", -1));
        assertEquals(0f, (Float) field(host.view.soundManager, "musicVolumeScale"), 0);
        host.tap(music);
        assertEquals(1, prefs.getInt("MusicVolume", -1));
        assertEquals(1f, (Float) field(host.view.soundManager, "musicVolumeScale"), 0);

        toMap(host);
        assertPage(host, 0, 0);
        // The menu song is only queued as pendingSong here, not yet playing.
        assertEquals("music/menu.wav", field(host.view.soundManager, "pendingSong"));
    }

    @Test
    public void mapPansZoomsAndSelectsLevels() {
        GameHost host = start();
        toMap(host);
        TextPanel play = host.find(PlaySelectedLevelButton.class);
        host.tapLevel("Amsterdam");
        MapLevel amsterdam = host.level("Amsterdam");
        // Tapping a place both selects it and sends the plane toward the level's map coordinates.
        assertSame(amsterdam, host.view.mapView.getSelectedLevel());
        Vector2 planeTarget = (Vector2) field(field(host.view.mapView, "plane"), "target");
        assertTrue(planeTarget.x == amsterdam.mapX && planeTarget.y == amsterdam.mapY);
        assertEquals("\nAmsterdam Canals (Netherlands)\nMode: Open Pairs\nDifficulty: 1 (1:30min)\n", field(host.view.mapView, "selectionText"));
        assertTrue(play.isVisible());

        for (String locked : new String[] { "Moscow", "Havana" }) { // difficulty 2; set 11 not unlocked
            host.tapLevel(locked);
            assertSame(host.level(locked), host.view.mapView.getSelectedLevel());
            assertTrue(((String) field(host.view.mapView, "selectionText")).endsWith("Not yet available!"));
            assertFalse(play.isVisible());
        }
        // Amsterdam is reselected first so that the empty tap below is shown to clear an existing
        // selection, which also hides the play button.
        host.tapLevel("Amsterdam");
        host.tap(host.width / 2f, 10); // the Arctic: no level near
        assertNull(host.view.mapView.getSelectedLevel());
        assertFalse(play.isVisible());

        // Each drag moves the map by (-900, -500), so two would reach (-1800, -1000) without a
        // limit; the smaller values asserted below show the target is clamped at the edges.
        host.drag(1000, 600, 100, 100);
        host.drag(1000, 600, 100, 100);
        assertEquals(-1536f, (Float) field(host.view.mapView, "targetX"), 0); // the map's right and bottom edges
        assertEquals(-664f, (Float) field(host.view.mapView, "targetY"), 0);
        // Spreading the fingers from 200 to 800 apart zooms in past the limit, and the asserted
        // 1.5 is where zoom stops.
        pinch(host, 200, 800);
        assertEquals(1.5f, (Float) field(host.view.mapView, "zoom"), 0);
        // Pinching from 800 down to 100 apart zooms out until the lower limit, which equals the
        // screen height 720 over 1024.
        pinch(host, 800, 100);
        assertEquals(720 / 1024f, (Float) field(host.view.mapView, "zoom"), 0);
    }

    @Test
    public void playButtonOpensTheIntroDialog() {
        GameHost host = start();
        toMap(host);
        host.tapLevel("Rome");
        host.tap(host.find(PlaySelectedLevelButton.class));
        // Two frames let the level view and its intro dialog come up before they are inspected.
        host.frames(2);

        assertEquals("Rome", ((MapLevel) field(host.view.levelView, "levelConfig")).levelName);
        assertTrue(host.view.modeSelectGroup.isVisible());
        GuiBase[] modeImages = (GuiBase[]) field(host.view, "modeButtons");
        for (int mode = 0; mode < modeImages.length; mode++)
            assertEquals(mode == 0, modeImages[mode].isVisible()); // open pairs with a submode: rotated
        String help = text(host.find(DismissPanelButton.class)).replace('\n', ' ');
        assertTrue(help, help.contains("Difficulty Level: 1 Estimated time: 1:30min"));
        assertTrue(help, help.contains("Some symbols are turned or mirrored"));

        host.tap(host.find(StartLevelButton.class));
        // Marks the level solved without playing it; the back key then leaves the level for the
        // map.
        host.view.levelView.setAsCompleted();
        back(host); // back on the map, Rome stays selected
        host.frames(2);
        MapLevel done = host.level("Rome");
        // The play button is still visible because Rome stays selected after returning, and the
        // level config is the same MapLevel object.
        host.tap(host.find(PlaySelectedLevelButton.class)); // no second tap on Rome
        host.frames(2);
        assertSame(done, field(host.view.levelView, "levelConfig"));
        assertTrue(text(host.find(DismissPanelButton.class)).contains("Your best time"));
    }

    @Test
    public void filtersDimLevelsThatDoNotMatch() {
        GameHost host = start();
        toMap(host);
        open(host, MainSettingsButton.class);
        TextPanel toggle = host.find(MapFilterToggle.class);
        // Three taps go shown, hidden, shown, so the filter buttons stay visible for the rest of
        // the test.
        host.tap(toggle);
        assertTrue(host.view.filterKindButton.isVisible() && host.view.filterValueButton.isVisible());
        host.tap(toggle);
        assertFalse(host.view.filterKindButton.isVisible() || host.view.filterValueButton.isVisible());
        host.tap(toggle);
        // only() picks the SettingsButton itself rather than a subclass that may come first in the
        // panel group; tapping it closes the settings page.
        host.tap(only(host.view.lowerPanelGroup, SettingsButton.class));
        host.settle();

        // With filterIndex reset to 6 the kind starts at "All"; each tap moves to the next
        // category and resets the value to that category's first entry.
        host.tap(host.view.filterKindButton); // from "All" to the next category
        assertEquals("Filter: Medals", text(host.view.filterKindButton));
        assertEquals("No medal", text(host.view.filterValueButton));
        host.tap(host.view.filterKindButton);
        assertEquals("Filter: Region", text(host.view.filterKindButton));
        assertEquals("Africa", text(host.view.filterValueButton));
        host.tap(host.view.filterValueButton);
        assertEquals("Americas", text(host.view.filterValueButton));
        assertTrue(host.level("Cairo").filteredOut); // dimmed
        assertFalse(host.level("Lima").filteredOut);
        // A dimmed level cannot be selected: the tap leaves the selection empty.
        host.tapLevel("Cairo");
        assertNull(host.view.mapView.getSelectedLevel());
        host.tapLevel("Lima");
        assertSame(host.level("Lima"), host.view.mapView.getSelectedLevel());
        assertTrue(host.find(PlaySelectedLevelButton.class).isVisible());
    }

    @Test
    public void sideMenuOpensThePagesAndTheirBackButtonsReturn() {
        // Marking all fifteen levels of set 1 done before start() gives the game its state with
        // set 1 complete.
        SharedPreferences.Editor edit = prefs.edit(); // every level of set 1 done, the others locked
        for (String name : "Amsterdam Rome Kyoto Cairo Lima Oslo Delhi Beijing Sydney Paris Toronto Nairobi Madrid Moscow Santiago".split(" "))
            edit.putBoolean("LevelDone_" + name, true);
        edit.commit();
        GameHost host = start();
        toMap(host);
        host.tap(host.find(NewMenuButton.class));
        assertTrue(host.view.rightPanelGroupA.isVisible());
        // A blinkTimer of zero or more means the panel is blinking; here it draws attention to
        // BuyMoreButton.
        assertTrue((Integer) field(host.find(BuyMoreButton.class), "blinkTimer") >= 0);
        host.tap(host.find(NewMenuButton.class));
        assertFalse(host.view.rightPanelGroupA.isVisible());

        // infoPanel and newsMailButton are read by name from the view because the News and rules
        // pages share them.
        TextPanel info = (TextPanel) field(host.view, "infoPanel"), mail = (TextPanel) field(host.view, "newsMailButton");
        open(host, NewsButton.class);
        assertPage(host, 0, 1);
        assertTrue(text(info).startsWith("News\n\nWelcome"));
        assertTrue(mail.isVisible());
        host.tap(host.find(StoryButton.class));
        host.settle();
        assertPage(host, 0, 0);
        host.tap(host.find(MainRulesButton.class));
        host.settle();
        assertPage(host, 0, 1);
        assertTrue(text(info).replace('\n', ' ').contains("The map shows 19 locations."));
        // The mail button shows only on the News page, not on the rules page, though both use page
        // (0, 1).
        assertFalse(mail.isVisible());
        host.tap(host.find(StoryButton.class));
        host.settle();
        assertPage(host, 0, 0);
        open(host, BuyMoreButton.class);
        // The buy page lies left of and above the map page, at (-1, 1).
        assertPage(host, -1, 1);
        host.tap(host.find(MapDecoToggleHolder.class));
        host.settle();
        assertPage(host, 0, 0);

        open(host, MoreGamesButton.class);
        // Started activities are queued by the shadow activity, so nextUrl reads the first one not
        // yet taken.
        assertEquals("market://search?q=pub:Pelmera", nextUrl(host));
        host.tap(host.find(ExitButton.class));
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void onlineGroupLinksAndShowsAfterProgress() {
        GameHost host = start();
        toMap(host);
        open(host, ViewHighscoreButton.class);
        assertTrue(host.view.rightPanelGroupB.isVisible());
        assertFalse(host.view.rightPanelGroupA.isVisible());
        TextPanel summary = host.find(InactiveButton.class), submit = host.find(SubmitHighscoreButton.class);
        // With nothing played the summary counts 0 of 15 levels, with 19 shown in brackets.
        assertTrue(text(summary).contains("Levels: 0/15 (19)"));
        host.tap(host.find(OnlineHighscoreButton.class));
        assertEquals("https://scores.example.com/afternoontrip/list", nextUrl(host));
        host.tap(host.find(ScrollHideButton.class));
        assertFalse(host.view.rightPanelGroupB.isVisible());

        // Finishing a level opens the score group on its own, since showing scores after a level
        // starts switched on.
        finishLevel(host, "Amsterdam");
        assertTrue(host.view.rightPanelGroupB.isVisible());
        assertTrue((Integer) field(submit, "blinkTimer") >= 0);
        assertEquals(host.view.worldMap.getSummary(), text(summary));
        assertTrue(text(summary).contains("Levels: 1/15 (19)"));
        host.tap(submit);
        String url = nextUrl(host);
        assertEquals("https://scores.example.com/afternoontrip/submit?scores=" + host.view.worldMap.buildChecksum("User1"), url);
        // The pattern requires everything after the first '=' to be Base64url letters, so a
        // padding '=' or a line break in the checksum fails it.
        assertTrue("one line of URL-safe Base64 without padding: " + url, url.matches("[^=]*=[A-Za-z0-9_-]+"));
        // Tapping submit stops its blinking, which sets blinkTimer back to -1.
        assertEquals(-1, field(submit, "blinkTimer"));
        host.tap(host.find(ScrollHideButton.class));

        open(host, MainSettingsButton.class);
        // Turning automatic scores off is why finishing Rome below leaves the score group hidden.
        host.tap(host.find(AutoShowScoresToggle.class)); // off
        host.tap(only(host.view.lowerPanelGroup, SettingsButton.class));
        host.settle();
        finishLevel(host, "Rome");
        assertFalse(host.view.rightPanelGroupB.isVisible());
    }

    @Test
    public void settingsAreStoredAndReadAtTheNextStart() {
        // Seeds one finished level with a best time and a medal so the reset below has stored
        // values to clear.
        prefs.edit().putBoolean("LevelDone_Amsterdam", true).putInt("BestTime_User1_Amsterdam", 50).putInt("ReachedMedal_Amsterdam", 4).commit();
        GameHost host = start();
        toMap(host);
        open(host, MainSettingsButton.class);
        assertPage(host, 0, -1);
        List<Class<? extends TextPanel>> toggles = Arrays.asList(SoundVolumeButton.class, MusicVolumeButton.class,
                AutoShowScoresToggle.class, MapDecoToggle.class, MapRenderToggle.class, MapFilterToggle.class);
        String[] shown = { "Sound effects: off", "Music: off", "Show scores after a level: off",
                "Night shading on the map: off", "Map tiles: hidden", "Map filter buttons: shown" };
        // Each toggle starts in its default state, so a single tap must switch it to the text
        // listed at the same index in shown.
        for (int i = 0; i < shown.length; i++) {
            TextPanel toggle = host.find(toggles.get(i));
            host.tap(toggle);
            assertEquals(shown[i], text(toggle));
        }
        assertSettings(host);

        TextPanel reset = host.find(ResetLevelsButton.class);
        LevelController before = host.view.worldMap;
        // The first two taps do not reset anything, so Amsterdam is still done after them; only
        // the third tap does.
        host.tap(reset);
        host.tap(reset);
        assertTrue(host.level("Amsterdam").levelDone);
        host.tap(reset);
        // The reset replaces the whole LevelController instead of clearing the old one, which is
        // why before is compared by identity.
        assertNotSame(before, host.view.worldMap);
        assertFalse(host.level("Amsterdam").levelDone);
        assertEquals(0, host.level("Amsterdam").reachedMedal);
        assertFalse(prefs.getBoolean("LevelDone_Amsterdam", true));
        // A reset writes 9999 as the best time instead of removing the key.
        assertEquals(9999, prefs.getInt("BestTime_User1_Amsterdam", 0));
        assertEquals(0, prefs.getInt("ReachedMedal_Amsterdam", -1));
        host.tap(only(host.view.lowerPanelGroup, SettingsButton.class));
        host.settle();
        assertPage(host, 0, 0);

        // These two settings are static, so they are set true here to prove the next start reads
        // the stored false values instead of keeping the old ones.
        WorldMapScreen.nightMode = WorldMapScreen.showTiles = true; // the next start must read them back
        GameHost next = start();
        for (int i = 0; i < shown.length; i++)
            assertEquals(shown[i], text(next.find(toggles.get(i))));
        assertSettings(next);
        toMap(next);
        assertNull(field(next.view.soundManager, "pendingSong")); // music is off: no menu music
        assertNull(field(next.view.soundManager, "currentSong"));
    }

    /**
     * The state that all six toggles switched off leave behind, checked both right after switching
     * and after a fresh start.
     */
    private static void assertSettings(GameHost host) {
        assertEquals(0f, (Float) field(host.view.soundManager, "effectsVolume"), 0);
        assertEquals(0f, (Float) field(host.view.soundManager, "musicVolumeScale"), 0);
        assertFalse(host.view.autoSubmitScores);
        assertFalse(WorldMapScreen.nightMode);
        assertFalse(WorldMapScreen.showTiles);
        assertTrue(host.view.filterKindButton.isVisible() && host.view.filterValueButton.isVisible());
    }

    @Test
    public void creditsNameThePanoramaAuthors() {
        GameHost host = start();
        toMap(host);
        open(host, MainCreditsButton.class);
        assertPage(host, 0, -2);
        TextPanel credits = host.find(CreditsPanel.class);
        String pages = "";
        // Each tap on the credits panel shows its next line, so four reads collect four pages
        // joined by line breaks.
        for (int i = 0; i < 4; i++) {
            pages += text(credits) + "\n";
            host.tap(credits);
        }
        assertTrue(pages, pages.contains("Panoramas by Anna Berg, Carl Dorn\nand Eva Fink\nand Gus Hahn. Thank you!"));
        host.tap(host.find(CreditsLinkButton.class));
        assertEquals("https://www.example.com/afternoontrip", nextUrl(host));
        // ScrollSettingsButton leaves the credits page, which sits at (0, -2), and returns to the
        // map at (0, 0).
        host.tap(host.find(ScrollSettingsButton.class));
        host.settle();
        assertPage(host, 0, 0);
    }

    @Test
    public void backKeyReturnsOpensClosesAndAsksToExit() {
        GameHost host = start();
        toMap(host);
        open(host, MainSettingsButton.class);
        // Back on a side page returns to the map.
        back(host);
        host.settle();
        assertPage(host, 0, 0);
        // Back on the map with nothing open opens the side menu.
        back(host);
        assertTrue(host.view.rightPanelGroupA.isVisible());
        host.tap(host.find(ViewHighscoreButton.class));
        // Back closes the score group; another back then opens the side menu again.
        back(host);
        assertFalse(host.view.rightPanelGroupB.isVisible());
        back(host);
        assertTrue(host.view.rightPanelGroupA.isVisible());

        // Back while the side menu is open asks whether to exit; the negative button keeps the
        // activity running.
        back(host);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.frames(1);
        assertFalse(host.activity.isFinishing());
        back(host);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(host.activity.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.frames(1);
        assertTrue(host.activity.isFinishing());
    }

    /**
     * A new host sized 1280x720, with its game loaded and settled on the title page.
     */
    private static GameHost start() {
        GameHost host = new GameHost(1280, 720);
        host.load();
        host.settle();
        return host;
    }

    private static void toMap(GameHost host) {
        // Leaves the title page by its story scroll button, then waits 60 frames until the map's
        // first view has finished easing in.
        host.tap(host.find(ScrollStoryButton.class));
        host.settle();
        host.frames(60); // the map eases to its first view
    }

    /**
     * Page (px, py) puts the camera at px times the width and py times the height plus one, so
     * page (0, -2) at 720 high means y = -1442.
     */
    private static void assertPage(GameHost host, int px, int py) {
        assertEquals(px * host.width, host.view.camera.getPosition().x, 0);
        assertEquals(py * (host.height + 1), host.view.camera.getPosition().y, 0);
    }

    /** Two fingers around the screen's centre, from one distance apart to another. */
    private static void pinch(GameHost host, float from, float to) {
        // Two pointers with ids 0 and 1; the second joins only from step 0 on.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // Step -1 puts one finger down, step 0 adds the second, steps 1 to 10 move both, and step
        // 11 lifts with a single pointer.
        for (int step = -1; step <= 11; step++) {
            int count = step < 0 || step > 10 ? 1 : 2;
            // The second pointer's index 1 is shifted by 8 bits into the action, where
            // ACTION_POINTER_DOWN expects it.
            int action = step < 0 ? MotionEvent.ACTION_DOWN : step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8)
                    : step > 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The step is clamped to 0..10, so the distance stays at from before the move and at
            // to after it; from 200 to 800, step 5 gives 500.
            float d = from + (to - from) * Math.max(0, Math.min(step, 10)) / 10;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // The first finger sits half the distance left of the centre and the second half
                // right, so with d = 500 on a 1280 screen they are at 390 and 890.
                at[i].x = host.width / 2f + (i == 0 ? -d : d) / 2;
                at[i].y = host.height / 2f;
            }
            MotionEvent event = MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            host.view.onTouchEvent(event);
            event.recycle();
            host.frames(1);
        }
    }

    /** Opens the side menu and taps one of its buttons. */
    private static void open(GameHost host, Class<? extends TextPanel> button) {
        // Opens the side menu and taps the given button, then settles so the camera has reached
        // the new page.
        host.tap(host.find(NewMenuButton.class));
        host.tap(host.find(button));
        host.settle();
    }

    /** The child of exactly that class (a subclass may come first in the gui). */
    private static <T extends GuiBase> T only(GuiBase group, Class<T> type) {
        // Compares exact classes, so a subclass of type placed earlier in children is skipped; no
        // match fails the test with the class in the message.
        for (Object child : (List<?>) field(group, "children"))
            if (child.getClass() == type) return type.cast(child);
        throw new AssertionError(type);
    }

    private static String nextUrl(GameHost host) {
        // Takes the data URI of the next activity the game started; it throws if the game started
        // none.
        return shadowOf(host.activity).getNextStartedActivity().getData().toString();
    }

    /** Plays a level from the map and leaves it solved with the back key. */
    private static void finishLevel(GameHost host, String name) {
        host.tapLevel(name);
        // The same path a user takes: select, play, start in the intro dialog, mark solved and
        // leave by back.
        host.tap(host.find(PlaySelectedLevelButton.class));
        host.frames(2);
        host.tap(host.find(StartLevelButton.class));
        host.view.levelView.setAsCompleted();
        back(host);
        host.frames(2);
    }

    /** The back key, pressed and released through the activity. */
    private static void back(GameHost host) {
        // Down and up both go through the activity, so the key reaches the game the way a device
        // key would, and one frame lets the game react.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.frames(1);
    }


    /** The line a text panel shows. */
    private static String text(TextPanel panel) {
        // Shows only the line at currentLine; a panel may hold several lines.
        return (String) ((List<?>) field(panel, "lines")).get(panel.currentLine);
    }
}
