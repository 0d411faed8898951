/*
 * Text button in the right panel group, labelled from a string resource. A tap scrolls the game
 * view's camera to page (0, -1).
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MainSettingsButton extends TextPanel {
    final AfternoonTripGameView gameView;

    MainSettingsButton(AfternoonTripGameView parent, float width, float height) {
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.rightPanelGroupA, parent.layoutX, parent.layoutY, width, height, 0.95f, 0.6f, true);
        this.gameView = parent;
        addLine(parent.getResources().getString(R.string.button_label_scroll_main_settings));
    }

    @Override
    public void onClick() {
        gameView.camera.scrollToPage(0, -1);
    }

}
