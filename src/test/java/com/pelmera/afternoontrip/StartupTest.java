/*
 * Builds a GameHost at 1280×720, loads it and checks that logo points were drawn, that the font,
 * scene root and five panel groups exist, and that the world map holds 19 locations starting with
 * Amsterdam. It then runs 200 frames and expects the view's progress field to grow by 200 ×
 * FRAME_MS / 1000, so that clock counts in seconds.
 */
package com.pelmera.afternoontrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void startsLoadsAndBuildsTheMap() {
        GameHost host = new GameHost(1280, 720);
        host.load();

        assertTrue("logo points drawn", host.gl.drawnElements.getOrDefault(GL10.GL_POINTS, 0) > 0);
        assertNotNull(host.view.fontRenderer);
        assertNotNull(host.view.sceneRoot);
        assertNotNull(host.view.topPanelGroup);
        assertNotNull(host.view.leftPanelGroup);
        assertNotNull(host.view.lowerPanelGroup);
        assertNotNull(host.view.lowestPanelGroup);
        assertNotNull(host.view.bottomPanelGroup);
        assertNotNull(host.view.worldMap);
        assertEquals(19, host.view.worldMap.locationCount);
        assertEquals("Amsterdam", host.view.worldMap.getLevel(0).levelName);

        float time = (Float) GameHost.field(host.view, "progress");
        host.frames(200);
        assertEquals("the map's clock runs with the frames", 200 * GameHost.FRAME_MS / 1000f, (Float) GameHost.field(host.view, "progress") - time, 0.01f);
    }
}
