/*
 * Image panel in the left panel group, 0.4 screen heights wide and stacked 1.05 row heights apart.
 * picIndex also picks the texture strip: picIndex 3 starts at texel row 264. A tap does nothing.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;
import com.pelmera.tools.GuiGroup;

class ThumbnailButton extends TextPanel {
    final AfternoonTripGameView gameView;

    ThumbnailButton(AfternoonTripGameView parent, int rowIndex, int picIndex, float rowHeight) {
        super(AfternoonTripGameView.logger, parent.settings, 512.0f, parent.fontRenderer, false, null,
                parent.leftPanelGroup, parent.layoutX, parent.layoutY - picIndex * rowHeight * 1.05f, 0.4f * parent
                .screenHeight, rowHeight, 0.95f, 0.6f, false);
        this.gameView = parent;
        // each thumbnail is a 512x88 strip of the thumbnail texture
        addTexturedImage(parent.textureManager, "gui/more_pano_thumbs.jpg", 0, picIndex * 88, 512, 88, true, GuiGroup.defaultColor);
    }

    @Override
    public void onClick() {
    }
}
