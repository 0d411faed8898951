/*
 * Runs the game view under Robolectric in device time, so tests can drive it as a player would.
 * The constructor sets up the song provider, builds the activity, takes the content view's first
 * child as the game view and gives it a surface. frames() is the only thing that moves the clock:
 * seconds, load, settle, tap and drag all go through it, so every input is followed by drawn
 * frames. field() reads private state by reflection, and bounds, mapToScreen, find and the tests
 * build on it. installStore must run before a host is built, which withStore does in that order.
 */
package com.pelmera.afternoontrip;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import com.pelmera.stubs.GlStandIn;
import com.pelmera.tools.GuiBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for RunAfternoonTrip under Robolectric: starts the activity, gives its
 * view a GL surface through the GL stand-in, calls the frames in the device's time and hands it
 * touches. The game reads Robolectric's clock (robolectric.properties instruments com.pelmera), which
 * moves only as the frames move it.
 */
public class GameHost {
    /** Milliseconds of the device's clock a frame takes: 20 frames a second. */
    public static final int FRAME_MS = 50;

    public final ActivityController<RunAfternoonTrip> controller;
    public final RunAfternoonTrip activity;
    public final AfternoonTripGameView view;
    public GlStandIn gl = new GlStandIn();
    public final int width, height;

    public GameHost(int width, int height) {
        this.width = width;
        this.height = height;
        // Set before the activity is built, so any MediaPlayer the game creates during setup
        // already gets these one-second songs.
        ShadowMediaPlayer.setMediaInfoProvider(GameHost::song);
        controller = Robolectric.buildActivity(RunAfternoonTrip.class).setup();
        activity = controller.get();
        // The cast assumes the game view is the first child of the content frame; any other layout
        // fails here with a ClassCastException.
        view = (AfternoonTripGameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Comes after setup() so the view is laid out and has a GL surface before the first frame
        // is drawn.
        surface();
    }

    /** A new GL surface of the host's size, as after start or resume. */
    public void surface() {
        // The view is given the same bounds as the GL viewport, so touch coordinates and drawn
        // pixels agree.
        view.layout(0, 0, width, height);
        view.onSurfaceCreated(gl.gl, null);
        view.onSurfaceChanged(gl.gl, width, height);
    }

    /**
     * A song as the device plays it: the placeholder songs last a second. ShadowMediaPlayer's own end
     * of a looping song is scheduled twice (by the restart and by its handler), so the queued events
     * double every loop; this end lets a looping song play on, unscheduled, and stops any other.
     */
    private static ShadowMediaPlayer.MediaInfo song(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The default events are dropped, so the only thing that happens at the one-second mark is
        // the end below.
        info.events.clear();
        info.scheduleEventAtOffset(1000, (player, shadow) -> {
            shadow.doStop();
            if (!player.isLooping()) shadow.invokeCompletionListener();
        });
        return info;
    }

    /**
     * Each frame is drawn, then the device's clock moves FRAME_MS while the main looper runs what
     * falls due. A thread the game started (a music fade) sleeps in real time: while one runs, each
     * frame also lasts FRAME_MS of real time, so that the thread keeps the frames' pace.
     */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            view.onDrawFrame(gl.gl);
            // Advances Robolectric's clock by 50 ms and runs every main-looper task that falls due
            // within that span.
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
            // Tested after every frame, so real sleeping happens only while such a thread lives
            // and ordinary frames stay fast.
            if (gameThreadRuns()) {
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Frames for the given seconds of the device's clock. */
    public void seconds(float seconds) {
        // Rounded to whole frames: 1.5 s gives 30 frames, 0.2 s gives 4, and 0.03 s gives 0.6,
        // which rounds to 1.
        frames(Math.round(seconds * 1000 / FRAME_MS));
    }

    private static boolean gameThreadRuns() {
        // Eight spare slots, because threads may start between activeCount and enumerate, and
        // enumerate silently drops threads that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            if (threads[i].getClass().getName().startsWith("com.pelmera.")) return true;
        return false;
    }

    /** Frames until loading has run all its steps and the main loop has built the map. */
    public void load() {
        // Stops as soon as either the map or a level view exists, or after 3000 frames (150 s of
        // device time) without failing; the two extra frames follow either way.
        for (int i = 0; i < 3000 && view.worldMap == null && view.levelView == null; i++) frames(1);
        frames(2);
    }

    /** Frames until the camera rests on its page. */
    public void settle() {
        // One frame is drawn before camera.moving is first tested; the loop then waits at most 500
        // frames (25 s) and does not fail if the camera still moves.
        frames(1);
        for (int i = 0; i < 500 && view.camera.moving; i++) frames(1);
        frames(2);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current uptime; the event comes from the pool and
        // is recycled right after dispatch, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A tap at screen pixels (y down), with a frame between press and release. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** A field of the object, declared in its class or a superclass, whatever its access. */
    public static Object field(Object owner, String name) {
        // Walks from the object's class up the superclasses; the first class that declares the
        // name wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    /** The panel's bounds in world units: left, right, bottom, top. */
    public static float[] bounds(GuiBase panel) {
        // The casts fail unless the four fields hold Float values.
        return new float[] { (Float) field(panel, "left"), (Float) field(panel, "right"), (Float) field(panel, "bottom"), (Float) field(panel, "top") };
    }

    /** Screen pixels (y down) where the map shows a map position, on the map page. */
    public float[] mapToScreen(float mapX, float mapY) {
        float zoom = (Float) field(view.mapView, "zoom"), displayX = (Float) field(view.mapView, "displayX"), displayY = (Float) field(view.mapView, "displayY");
        // x = zoom·(mapX + displayX) + width/2; for example zoom 2, mapX 10 and displayX −10 give
        // x = 640, the middle of a 1280-wide screen. y is not flipped, so map y grows downward
        // like screen y.
        return new float[] { zoom * (mapX + displayX) + width / 2f, height / 2f + zoom * (mapY + displayY) };
    }

    /** The level of that name in the map's current level list. */
    public MapLevel level(String name) {
        // worldMap must exist (after load()); unknown names fail with the name as the message.
        for (int i = 0; i < view.worldMap.locationCount; i++)
            if (view.worldMap.getLevel(i).levelName.equals(name)) return view.worldMap.getLevel(i);
        throw new AssertionError(name);
    }

    /** Taps the level's place on the map page. */
    public void tapLevel(String name) {
        MapLevel level = level(name);
        float[] p = mapToScreen(level.mapX, level.mapY);
        tap(p[0], p[1]);
    }

    /** The first panel of exactly this type in the gui, depth first. */
    public <T extends GuiBase> T find(Class<T> type) {
        return find(view.sceneRoot, type);
    }

    private static <T extends GuiBase> T find(GuiBase node, Class<T> type) {
        // Compares exact classes, so a subclass of type does not match. A node is tested before
        // its children, and children in vector order.
        if (node.getClass() == type) return type.cast(node);
        for (Object child : (java.util.Vector<?>) field(node, "children")) {
            T found = find((GuiBase) child, type);
            if (found != null) return found;
        }
        return null;
    }

    /** Screen pixels (y down) of the panel's centre, as the camera shows it now. */
    public float[] screenPoint(GuiBase panel) {
        float[] b = bounds(panel);
        // The formula treats the camera position as the centre of the screen in world units. With
        // the camera at (640, 360) on 1280×720, a panel centred at world (100, 100) maps to screen
        // (100, 620), because world y grows upward.
        float left = view.camera.getPosition().x - width / 2f, bottom = view.camera.getPosition().y - height / 2f;
        return new float[] { (b[0] + b[1]) / 2 - left, height - ((b[2] + b[3]) / 2 - bottom) };
    }

    /** Taps the middle of a panel on the page the camera shows. */
    public void tap(GuiBase panel) {
        float[] p = screenPoint(panel);
        tap(p[0], p[1]);
    }

    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten moves, each followed by a frame, so the drag lasts 10 frames (0.5 s of device time);
        // the last move lands exactly on the end point.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    /**
     * Registers a billing service as the device's store app would: the store's bind intent resolves
     * to it and binding hands out its binder (it connects when the main looper idles). PurchaseManager
     * binds in the view's constructor, so this comes before the activity is created.
     */
    public static void installStore(android.os.IBinder store) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        String pkg = com.pelmera.stubs.PlayStoreStandIn.PACKAGE, service = com.pelmera.stubs.PlayStoreStandIn.SERVICE;
        android.content.Intent bind = new android.content.Intent(com.pelmera.stubs.PlayStoreStandIn.BIND_ACTION).setPackage(pkg);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.serviceInfo = new android.content.pm.ServiceInfo();
        info.serviceInfo.packageName = pkg;
        info.serviceInfo.name = service;
        // Lets a service query for the bind intent find the store's package and service.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // A bindService call with this intent then connects to the given binder.
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(pkg, service), store);
    }

    /** A host on a device whose Play Store is the given billing service. */
    public static GameHost withStore(int width, int height, android.os.IBinder store) {
        // The store is registered first because the constructor builds the activity, and with it
        // the view that binds.
        installStore(store);
        return new GameHost(width, height);
    }
}
