/*
 * Button in the scene root, 3.5 times the given width. A tap scrolls the camera to page (0, 0) and
 * starts the menu music if the stored MusicVolume allows it.
 */
package com.pelmera.afternoontrip;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.tools.TextPanel;

class ScrollStoryButton extends TextPanel {
    final AfternoonTripGameView gameView;

    ScrollStoryButton(AfternoonTripGameView parent, float width, float height) {
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.sceneRoot, parent.layoutX, parent.layoutY, width * 3.5f, height, 0.95f, 0.6f, true);
        this.gameView = parent;
        addLine(parent.getResources().getString(R.string.button_label_scroll_story));
        // Keeps the button touchable through setAlwaysTouchable.
        setAlwaysTouchable(true);
    }

    @Override
    public void onClick() {
        gameView.camera.scrollToPage(0, 0);
        SharedPreferences settings = gameView.activity.getSharedPreferences(AfternoonTripGameView.preferencesName, Context.MODE_PRIVATE);
        // An unset MusicVolume reads as 1, so the music plays on first run.
        int musicSetting = settings.getInt("MusicVolume", 1);
        if(musicSetting > 0) { // start the menu music unless music is switched off
            gameView.soundManager.playMusic(gameView.getResources().getString(R.string.music_menu), false, 1.00f);
        }
    }
}
