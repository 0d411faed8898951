/*
 * Runs the game through GameHost and GlStandIn and checks the title logo and loading toasts, how
 * SoundManager plays effects and songs, VolumeController's easing, what pause and resume release
 * and rebuild, and how sensor readings reach the view. State is read from private fields through
 * GameHost.field, including the list Robolectric's SoundPool shadow records. Most tests begin with
 * onMap, which loads the game and leaves the story. Level tests must then call enterAmsterdam,
 * which selects, plays and starts that city.
 */
package com.pelmera.afternoontrip;

import static com.pelmera.afternoontrip.GameHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.Toast;

import com.pelmera.stubs.GlStandIn;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.Logger;
import com.pelmera.tools.SoundManager;
import com.pelmera.tools.VolumeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class SoundAndLifecycleTest {


    private static int points(GameHost host) {
        return host.gl.drawnElements.getOrDefault(GL10.GL_POINTS, 0);
    }

    /** Paths of the effects SoundManager was asked to play, and what the pool played last. */
    private static List<String> effects(SoundManager sound) throws Exception {
        Vector<String> paths = new Vector<String>();
        for (Object effect : (Vector<?>) field(sound, "soundEffects"))
            paths.add((String) field(effect, "path"));
        return paths;
    }

    /**
     * The last sound recorded by Robolectric's SoundPool shadow; with nothing played, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private static ShadowSoundPool.Playback lastPlayback(SoundManager sound) throws Exception {
        SoundPool pool = (SoundPool) field(sound, "soundPool");
        List<ShadowSoundPool.Playback> played = (List<ShadowSoundPool.Playback>) field(shadowOf(pool), "playedSounds");
        return played.get(played.size() - 1);
    }

    private static GameHost onMap() {
        GameHost host = new GameHost(1280, 720);
        host.load();
        host.settle();
        host.tap(host.find(ScrollStoryButton.class));
        host.settle();
        return host;
    }

    private static void enterAmsterdam(GameHost host) {
        host.tapLevel("Amsterdam");
        host.tap(host.find(PlaySelectedLevelButton.class));
        host.frames(2);
        host.tap(host.find(StartLevelButton.class));
    }

    @Test
    public void titleLogoGrowsWhileLoadingThenBurstsIntoParticlesThatFade() throws Exception {
        GameHost host = new GameHost(1280, 720);
        int drawn = points(host);
        // Frame k of the 40 must draw exactly k points (0, then 1, up to 39), so the logo grows by
        // one point a frame.
        for (int frame = 0; frame < 40; frame++) {
            host.frames(1);
            assertEquals("one more logo point each frame", frame, points(host) - drawn);
            drawn = points(host);
        }

        host.load();
        int percent = 0; // the loading toast, at most one every 2 s of loading, counts up to 100%
        // Each toast's digits are read as one number, so a text whose only digits are 45 gives 45.
        // Each number must be higher than the one before, the last must be 100, and there must be
        // more than two toasts.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = (String) field(shadowOf(toast), "text");
            int shown = Integer.parseInt(text.replaceAll("\\D", ""));
            assertTrue(text, text.contains("L O A D I N G") && shown > percent);
            percent = shown;
        }
        assertTrue(ShadowToast.shownToastCount() > 2);
        assertEquals(100, percent);
        drawn = points(host);
        host.frames(1);
        assertTrue("fire and rain particles", points(host) - drawn > 0);
        // A frame drawn 3.1 seconds later must draw no points, and settling must leave the camera
        // on the title page at 2 × (720 + 1) = 1442.
        host.seconds(3.1f);
        drawn = points(host);
        host.frames(1);
        assertEquals("faded", 0, points(host) - drawn);
        host.settle();
        assertEquals("title page", 2 * (720 + 1), host.view.camera.getPosition().y, 0);
    }

    @Test
    public void effectsPlayAtTheEffectsVolumeAndAreSilentWhenSoundIsOff() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A music stream volume of 10 must reach the pool as a left volume of 10/15, about 0.667,
        // for the button click on the map.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        GameHost host = onMap();
        SoundManager sound = host.view.soundManager;
        assertTrue(effects(sound).contains("sound/gui_button.wav"));
        assertEquals(10 / 15f, lastPlayback(sound).leftVolume, 0.001f);

        host.view.camera.scrollToPage(0, -1);
        host.settle();
        // The volume button sits on page (0,-1). Stepping from loud wraps to off, so this tap's
        // own click plays at 0, and so must the plane sound when a city is picked later.
        host.tap(host.find(SoundVolumeButton.class)); // loud wraps to off
        assertEquals(0f, lastPlayback(sound).leftVolume, 0);
        host.tap(host.find(SettingsButton.class));
        host.settle();
        host.tapLevel("Amsterdam");
        assertTrue("plane", effects(sound).contains("sound/airplane.wav"));
        assertEquals(0f, lastPlayback(sound).leftVolume, 0);
    }

    @Test
    public void levelMusicIsFedToTheVolumeControllerAndStopsWhenLeaving() throws Exception {
        GameHost host = onMap();
        SoundManager sound = host.view.soundManager;
        // The menu song is queued on the map and the calm song in Amsterdam, where the
        // controller's first setting must equal the level's musicQuietAfter.
        assertEquals("music/menu.wav", field(sound, "pendingSong"));

        enterAmsterdam(host);
        MapLevel amsterdam = (MapLevel) field(host.view.levelView, "levelConfig");
        VolumeController volume = (VolumeController) field(sound, "volumeController");
        float[] settings = (float[]) field(volume, "settings");
        assertEquals("music/level_calm.wav", field(sound, "pendingSong"));
        assertEquals(amsterdam.musicQuietAfter, settings[0], 0.001f);

        host.tap(1270, 715); // the HUD's menu corner
        host.tap(host.find(LevelLeaveButton.class));
        MediaPlayer music = (MediaPlayer) field(sound, "musicPlayer");
        assertFalse(music.isPlaying());
    }

    @Test
    public void volumeControllerEasesTheMusicDownWithoutTouchesAndBackOnATouch() {
        // The expected values fit this curve: full volume up to 10, then a fall of 0.08 per unit
        // to a floor of 0.2 (0.6 at 15, 0.2 at 40). A touch starts a rise of 0.5 per unit, giving
        // 0.7 at 41 and a cap of 1 at 42. After setMixLevel(30) the volume is full again at 70.
        VolumeController volume = new VolumeController(new Logger("test"), 0, 10, 10, 2f);
        assertEquals(1f, volume.getMixVolume(9), 0);
        assertEquals(0.6f, volume.getMixVolume(15), 0.001f);
        assertEquals(0.2f, volume.getMixVolume(40), 0.001f);
        volume.onTouch(40);
        assertEquals(0.7f, volume.getMixVolume(41), 0.001f);
        assertEquals(1f, volume.getMixVolume(42), 0);
        volume.setMixLevel(30);
        assertEquals(1f, volume.getMixVolume(70), 0);
    }

    @Test
    public void pauseReleasesSoundAndSensorsAndResumeReloadsEverythingWhereItWas() throws Exception {
        // Robolectric's SensorManager has no sensors until they are added, so both are added
        // before the game starts.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        GameHost host = onMap();
        enterAmsterdam(host);
        host.frames(3);
        GameLevel level = host.view.levelView;
        GuiBase gui = host.view.sceneRoot;
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        host.controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        SoundManager sound = host.view.soundManager;
        assertEquals(null, field(sound, "musicPlayer"));

        host.controller.resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // A fresh GlStandIn takes the place of the GL context a paused app loses. Its texture
        // counter starts at 0, so 6 after the surface returns and 8 two frames later count only
        // textures made anew.
        host.gl = new GlStandIn();
        host.surface();
        assertEquals("map halves, thumbnails, gui", 6, host.gl.texturesMade);
        assertNotSame(gui, host.view.sceneRoot);
        assertTrue("font drew its glyphs into the new gui texture", field(host.view.fontRenderer, "texture") != null);
        host.frames(2);
        assertEquals("level reloaded its tile set and panorama", 8, host.gl.texturesMade);
        // The level object survives the pause, unlike the GUI tree; the camera is back at y 0 and
        // the music plays again.
        assertSame(level, host.view.levelView);
        assertEquals(0, host.view.camera.getPosition().y, 0);
        assertTrue(((MediaPlayer) field(sound, "musicPlayer")).isPlaying());
    }

    @Test
    public void sensorReadingsReachTheViewOnTheMapAndInALevel() throws Exception {
        // On the map, an accelerometer x of 1 must give a smoothed x of 0.15; in a level, the same
        // reading must give a velocity x of (1 − 0.2775) / 3.5, about 0.206.
        GameHost host = onMap();
        host.activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 1, 2, 3 });
        host.activity.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 10, 20, 30 });
        float[] smoothed = (float[]) field(host.view, "smoothed");
        assertEquals(0.15f, smoothed[0], 0.001f);
        enterAmsterdam(host);
        host.frames(2);
        host.activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 1, 2, 3 });
        float[] velocity = (float[]) field(host.view, "velocity");
        assertEquals("dampened in a level", (1 - 0.2775f) / 3.5f, velocity[0], 0.001f);
        // Type 6 is Log.ERROR, so no error or assert entry may have been logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertTrue(item.msg, item.type < 6);
    }
}
