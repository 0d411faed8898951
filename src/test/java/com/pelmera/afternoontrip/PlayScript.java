/*
 * Runs the game in Robolectric the way a user would and narrates it: play() reads a script, and
 * for each line run() turns it into taps, drags, pinches, keys, dialog clicks, pause and resume,
 * or a purchase answer, then print() writes what the screen and speakers now show. Its fields
 * remember what was already printed (toasts, log lines, the dialog, the purchase request, the
 * particle count, the played sounds and the music), so each step reports only what changed since
 * the step before. It reads private game state by name through GameHost.field and Robolectric's
 * shadows.
 */
package com.pelmera.afternoontrip;

import static com.pelmera.afternoontrip.GameHost.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.pelmera.stubs.GlStandIn;
import com.pelmera.stubs.PlayStoreStandIn;
import com.pelmera.tools.GameView;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.SoundManager;
import com.pelmera.tools.TextPanel;
import com.pelmera.tools.VoxelMesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

/**
 * The game as its users run it: starts RunAfternoonTrip like a phone, plays the script named by
 * -Dscript (one step a line: frames N, tap X Y, drag X1 Y1 X2 Y2, pinch X Y FROM TO, key BACK,
 * click BUTTON-TEXT, pause, resume, store cancel, store error, screen; # starts a comment) and
 * prints after each step what the screen shows and what the user hears. A frame is
 * GameHost.FRAME_MS of the device's clock. -Dsize=WxH sets the screen (1280x720), -Dlog=N the
 * game's log level (0). The device has the Play Store stand-in, offering the level pack, unless
 * -Dstore=none.
 * Not a test: surefire runs it only when named, mvn -q test -Dtest=PlayScript -Dscript=...
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScript {
    private GameHost host;
    /**
     * Count of toasts already printed; other() prints only those after it.
     */
    private int toasts = 0;
    /**
     * Count of log items already read, so each log line is printed once.
     */
    private int logs = 0;
    private AlertDialog shownDialog = null;
    private ShadowActivity.IntentSenderRequest purchase = null;
    /**
     * The purchase request store() last answered, so the same flow cannot be answered twice.
     */
    private ShadowActivity.IntentSenderRequest answered = null;
    /**
     * -1 until the first count is seen, so the first count of zero or more always prints.
     */
    private int particles = -1;
    private SoundPool pool = null;
    /**
     * Index into the current pool's played sounds; those before it have been printed already.
     */
    private int played = 0;
    /**
     * The song and volume text last printed, compared so only starts, stops and volume changes
     * appear.
     */
    private String music = null, musicVolume = "";

    @Test
    public void play() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false); // the device does not report unclosed resources to the user
        String[] size = System.getProperty("size", "1280x720").split("x");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Media volume is set to its maximum, since otherwise the music volumes read back could be
        // zero however the game sets them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); // the phone's media volume is up
        PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication()).offer("levelpack2", "Level pack 2", "0,99 EUR");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        // Without -Dstore=none the host is built with the store offering the level pack; the size
        // comes from -Dsize.
        host = "none".equals(System.getProperty("store")) ? new GameHost(width, height) : GameHost.withStore(width, height, store);
        GameView.logger.setLevel(Integer.parseInt(System.getProperty("log", "0")));
        System.out.println("started RunAfternoonTrip, screen " + host.width + "x" + host.height);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "src/test/resources/example.script")))) {
            // Steps are split on runs of whitespace after trimming, so a blank line gives one
            // empty word and is skipped below like a # comment.
            String[] step = line.trim().split("\\s+");
            if (step[0].isEmpty() || step[0].startsWith("#")) continue;
            System.out.println("\n> " + line.trim());
            run(step);
            print();
        }
    }

    private void run(String[] step) {
        switch (step[0]) {
            case "frames": host.frames(Integer.parseInt(step[1])); break;
            case "tap": host.tap(f(step[1]), f(step[2])); break;
            case "drag": host.drag(f(step[1]), f(step[2]), f(step[3]), f(step[4])); break;
            case "pinch": pinch(f(step[1]), f(step[2]), f(step[3]), f(step[4])); break;
            case "key": key(step[1]); break;
            // All words after click are joined with single spaces, so button labels with spaces
            // still match.
            case "click": click(String.join(" ", java.util.Arrays.copyOfRange(step, 1, step.length))); break;
            case "pause": host.controller.pause(); break;
            // Resume gives the host a new GlStandIn, rebuilds its surface and runs two frames
            // before the next step is printed.
            case "resume":
                host.controller.resume();
                host.gl = new GlStandIn();
                host.surface();
                host.frames(2);
                break;
            case "store": store(step.length > 1 ? step[1] : ""); break;
            case "screen": break;
            default: System.out.println("unknown step: " + step[0]);
        }
    }

    /**
     * The Play Store's purchase page answers the last purchase flow, as the device hands an
     * activity result to RunAfternoonTrip: the user backs out (RESULT_CANCELED, USER_CANCELED) or
     * the store fails (RESULT_OK, ERROR). No answer buys.
     */
    private void store(String answer) {
        // Only the latest purchase request can be answered; if none is open or it was already
        // answered, nothing is dispatched.
        ShadowActivity.IntentSenderRequest request = shadowOf(host.activity).getLastIntentSenderRequest();
        if (request == null || request == answered) {
            System.out.println("no purchase flow open");
            return;
        }
        // Cancel answers RESULT_CANCELED with response 1 and error answers RESULT_OK with response
        // 6; any other word leaves response at -1 and is refused.
        int result = answer.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        int response = answer.equals("cancel") ? 1 : answer.equals("error") ? 6 : -1;
        if (response < 0) {
            System.out.println("unknown store answer: " + answer);
            return;
        }
        answered = request;
        // The result goes back under the request's own code, as the activity's result callback
        // expects, and two frames let the game react to it.
        shadowOf(host.activity).internalCallDispatchActivityResult(null, request.requestCode, result, new Intent().putExtra("RESPONSE_CODE", response));
        host.frames(2);
    }

    private static float f(String number) {
        return Float.parseFloat(number);
    }

    /** Two fingers around (x, y), from one distance apart to another. */
    private void pinch(float x, float y, float from, float to) {
        // Unlike the test's pinch, no first-finger down or final up is sent: the gesture starts
        // with the second pointer's down and ends after ten moves.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        for (int i = 0; i <= 10; i++) {
            // d is half the distance, so from 200 to 800 at i = 5 the fingers sit 250 either side
            // of x.
            float d = (from + (to - from) * i / 10) / 2;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = x - d; a.y = y;
            b.x = x + d; b.y = y;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t, action, 2, ids, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
            host.view.onTouchEvent(event);
            event.recycle();
            host.frames(1);
        }
        host.frames(2);
    }

    private void key(String name) {
        // A name such as BACK becomes KEYCODE_BACK and is looked up as a constant.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.frames(2);
    }

    private void click(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // Buttons are checked in the order positive, negative, neutral, and their labels are
            // compared ignoring case.
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().toString().equalsIgnoreCase(text)) {
                    button.performClick();
                    host.frames(2);
                    return;
                }
            }
        }
        // Reached when no dialog is showing or none of its buttons carries that text.
        System.out.println("no dialog button: " + text);
    }


    private void print() {
        AfternoonTripGameView view = host.view;
        if (host.activity.isFinishing()) System.out.println("the activity finished");
        VoxelMesh logo = (VoxelMesh) field(view, "logo");
        // The title logo's progress is printed when loading is false and a logo exists; a negative
        // drawCount prints as 0.
        if (!(Boolean) field(view, "loading") && logo != null)
            System.out.println("loading: title logo " + Math.max(0, (Integer) field(logo, "drawCount")) + " of " + logo.vertexCount + " points");
        if (view.sceneRoot != null) {
            float x = view.camera.getPosition().x, y = view.camera.getPosition().y;
            // The inverse of the page positions: x over the width and y over the height plus one,
            // rounded, so y = -1442 at 720 high gives page -2.
            System.out.println(String.format("page (%d, %d)%s", Math.round(x / host.width), Math.round(y / (host.height + 1)), view.camera.moving ? " moving" : ""));
            // The camera position is the screen's centre, so half the screen is taken off to get
            // the world position of its left and bottom edges.
            panels(view.sceneRoot, x - host.width / 2f, y - host.height / 2f);
        }
        int alive = (Integer) field(view, "effectsUpdated");
        // The count is printed only when it differs from the last step's; a negative value prints
        // nothing.
        if (alive >= 0 && alive != particles) System.out.println("particles alive: " + alive);
        particles = alive;
        // The map summary is printed only while the map is shown without a level and its bottom
        // panel group is hovered.
        if (view.worldMap != null && view.mapView != null && view.levelView == null && view.bottomPanelGroup.isHovered()) {
            Object text = view.mapView.getSelectedLevel() != null ? field(view.mapView, "selectionText")
                    : view.getResources().getString(R.string.button_label_select_level);
            System.out.println("map: " + text.toString().trim().replace("\n", " | "));
            String places = "";
            for (int i = 0; i < view.worldMap.locationCount; i++) {
                MapLevel place = view.worldMap.getLevel(i);
                float[] at = host.mapToScreen(place.mapX, place.mapY);
                // Only places whose mapped point falls inside the screen are listed; each is
                // marked done, dimmed unless flagged and not filtered out, or left unmarked.
                if (at[0] >= 0 && at[0] < host.width && at[1] >= 0 && at[1] < host.height)
                    places += String.format(" %s (%d,%d)%s", place.levelName, Math.round(at[0]), Math.round(at[1]), place.levelDone ? " done" : place.flagged && !place.filteredOut ? "" : " dimmed");
            }
            System.out.println("places on screen:" + places);
        }
        if (view.levelView != null) level(view.levelView);
        heard(view.soundManager);
        other();
    }

    /**
     * What the user heard since the last step: each sound effect the pool played (silent ones,
     * with effects off, are not heard), and the music when it starts, stops or changes volume.
     */
    private void heard(SoundManager sound) {
        SoundPool now = (SoundPool) field(sound, "soundPool");
        // A new SoundPool starts with an empty list of played sounds, so the index starts over.
        if (now != pool) played = 0;
        pool = now;
        if (pool != null) {
            List<?> playbacks = (List<?>) field(shadowOf(pool), "playedSounds");
            for (; played < playbacks.size(); played++) {
                ShadowSoundPool.Playback playback = (ShadowSoundPool.Playback) playbacks.get(played);
                String path = "?";
                for (Object effect : (Vector<?>) field(sound, "soundEffects"))
                    if ((Integer) field(effect, "soundId") == playback.soundId) path = (String) field(effect, "path");
                // Sounds played at zero left volume, as with effects off, are not printed.
                if (playback.leftVolume > 0) System.out.println(String.format("sound: %s, volume %.2f", path, playback.leftVolume));
            }
        }
        MediaPlayer player = (MediaPlayer) field(sound, "musicPlayer");
        String song = player != null && player.isPlaying() ? (String) field(sound, "currentSong") : null;
        String volume = song == null ? "" : String.format(", volume %.2f", shadowOf(player).getLeftVolume());
        // Music counts as stopped when the previous song differs from what plays now, including
        // when nothing plays.
        if (music != null && !music.equals(song)) System.out.println("music: " + music + " stops");
        // A song is printed when it or its volume changed; it is marked starts only when it
        // differs from the previous song.
        if (song != null && !(song + volume).equals(music + musicVolume))
            System.out.println("music: " + song + (song.equals(music) ? "" : " starts") + volume);
        music = song;
        musicVolume = volume;
    }

    /** Every visible panel's current line, with its rectangle in screen pixels (y down). */
    private void panels(GuiBase node, float left, float bottom) {
        // A node that is not hovered is skipped with all its children; the scene root is always
        // entered.
        if (!node.isHovered() && node != host.view.sceneRoot) return;
        if (node instanceof TextPanel) {
            TextPanel panel = (TextPanel) node;
            Vector<?> lines = (Vector<?>) field(panel, "lines");
            float[] b = GameHost.bounds(panel);
            // Only a panel with a valid current line whose rectangle overlaps the screen is
            // printed.
            if (panel.currentLine >= 0 && panel.currentLine < lines.size() && b[1] > left && b[0] < left + host.width && b[3] > bottom && b[2] < bottom + host.height) {
                // Bounds are world coordinates with y up; subtracting the screen's left and bottom
                // and flipping by the height gives pixels with y down, so [100, 300, 50, 150] at
                // 720 high prints [100, 570, 300, 670].
                System.out.println(String.format("  [%4d,%4d %4d,%4d] %s%s%s", Math.round(b[0] - left), Math.round(host.height - (b[3] - bottom)),
                        Math.round(b[1] - left), Math.round(host.height - (b[2] - bottom)),
                        ((String) lines.elementAt(panel.currentLine)).trim().replace("\n", " | "),
                        (Integer) field(panel, "blinkTimer") >= 0 ? "  (blinking)" : "", (Boolean) field(panel, "enabled") ? "" : "  (disabled)"));
            }
        }
        for (Object child : (Vector<?>) field(node, "children")) panels((GuiBase) child, left, bottom);
    }

    private void level(GameLevel level) {
        MapLevel config = (MapLevel) field(level, "levelConfig");
        LevelLogic board = (LevelLogic) field(level, "board");
        System.out.println("level " + config.displayName + ": " + MapLevelSet.modeName(config.getEffectiveMode())
                + (level.paused ? ", board hidden" : "") + (board.solved ? ", solved" : ""));
        System.out.println(String.format("panorama: left edge at screen x = %.0f, %.0f wide",
                host.width / 2f + (Float) field(level, "smoothedOffset"), (Float) field(level, "panoWidth")));
        if (host.view.modeSelectGroup.isVisible()) {
            GuiBase[] images = (GuiBase[]) field(host.view, "modeButtons");
            for (int i = 0; i < images.length; i++)
                if (images[i].isVisible()) System.out.println("intro dialog, mode image: " + MapLevelSet.modeName(i));
        }
        if (board.tiles != null && !level.paused) {
            // Rows start at the top of the panorama, half its size above the screen's centre.
            float top = host.height / 2f - LevelLogic.panoHalfSize;
            System.out.println(String.format("board %d x %d x %d, tile (col, row) at screen x = %.0f + %.1f*col, y = %.0f + %.1f*row; col,row,layer:type (layer 0 lies on top)",
                    board.columns, board.rows, config.layers, LevelLogic.adjustedWidth / 2, LevelLogic.adjustedWidth, top + LevelLogic.squareSize / 2, LevelLogic.squareSize));
            for (int row = 0; row < board.rows; row++) {
                StringBuilder line = new StringBuilder(" ");
                for (int col = 0; col < board.columns; col++)
                    for (int layer = 0; layer < config.layers; layer++) {
                        Tile tile = board.tiles[col][row][layer];
                        // Only tiles with alpha of at least 1 are listed, so tiles still fading in
                        // or out are left out.
                        if (tile != null && tile.getAlpha() >= 1) line.append(String.format(" %d,%d,%d:%d", col, row, layer, tile.getType()));
                    }
                System.out.println(line);
            }
        }
        if (level.showHud) {
            // Elapsed seconds print as minutes and seconds, so 95.4 shows 1:35.
            float elapsed = (Float) field(level, "elapsed");
            LevelGui hud = (LevelGui) field(level, "hud");
            // Progress counts the board's pairs plus emptySpace against the HUD's total symbols,
            // as a whole percent.
            float done = board.pairCount + (Float) field(level, "emptySpace");
            System.out.println(String.format("HUD: %d:%02d  %d%%  Menu %s", (int) elapsed / 60, (int) elapsed % 60,
                    (int) (100 * done / hud.getTotalSymbols()), field(hud, "resultText")));
        }
    }

    /** What else reached the user since the last step: toasts, dialogs, started intents, log lines. */
    private void other() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Toasts shown since the last step, read from each toast's shadow text.
        for (; toasts < shown.size(); toasts++) System.out.println("toast: " + ((String) field(shadowOf(shown.get(toasts)), "text")).trim());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            String buttons = "";
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) buttons += " [" + dialog.getButton(which).getText() + "]";
            // A dialog is printed once, when it first becomes the latest showing one; buttons with
            // empty labels are left out.
            if (dialog != shownDialog) System.out.println("dialog: " + (shadow.getTitle() != null && shadow.getTitle().length() > 0 ? shadow.getTitle() + " - " : "") + shadow.getMessage() + buttons);
            shownDialog = dialog;
        }
        // Drains every started activity; a chooser, one that carries EXTRA_INTENT, prints its
        // title and the wrapped mail intent's action, recipients and subject.
        for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) System.out.println("started: chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + inner.getAction()
                    + " to " + String.join(",", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)) + ", subject: " + inner.getStringExtra(Intent.EXTRA_SUBJECT));
            else System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
        }
        ShadowActivity.IntentSenderRequest request = shadowOf(host.activity).getLastIntentSenderRequest();
        // A purchase flow prints once, when a request appears that differs from the last one seen.
        if (request != null && request != purchase) System.out.println("started: purchase flow, request code " + request.requestCode);
        purchase = request;
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (int i = logs; i < items.size(); i++)
            if (items.get(i).tag.startsWith("com.pelmera")) System.out.println("log: " + items.get(i).msg + (items.get(i).throwable != null ? " " + items.get(i).throwable : ""));
        logs = items.size();
    }
}
