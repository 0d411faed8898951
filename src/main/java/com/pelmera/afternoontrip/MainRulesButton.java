/*
 * Button in the bottom panel group, three times the given width and placed at a fixed y of 0.10. A
 * tap makes the game view show the intro text.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class MainRulesButton extends TextPanel {
    final AfternoonTripGameView gameView;

    MainRulesButton(AfternoonTripGameView parent, float width, float height) {
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.bottomPanelGroup, parent.layoutX, 0.10f, width * 3.0f, height, 0.95f, 0.6f, true);
        this.gameView = parent;
        addLine(parent.getResources().getString(R.string.button_label_scroll_main_rules));
    }

    @Override
    public void onClick() {
        gameView.showIntroText();
    }

}
