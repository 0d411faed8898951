/*
 * Wide button, three times the given width, in the lowest panel group, labelled from a string
 * resource. A tap asks the game view to close its side menu.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class ScrollSettingsButton extends TextPanel {
    final AfternoonTripGameView gameView;

    ScrollSettingsButton(AfternoonTripGameView parent, float width, float height) {
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.lowestPanelGroup, parent.layoutX, parent.layoutY, width * 3.0f, height, 0.95f, 0.6f, true);
        this.gameView = parent;
        addLine(parent.getResources().getString(R.string.button_label_scroll_settings));
    }

    @Override
    public void onClick() {
        gameView.closeSideMenu();
    }
}
