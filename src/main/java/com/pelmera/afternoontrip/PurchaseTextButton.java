/*
 * Text-only panel in the left panel group, 0.2 screen heights wide, showing entry titleIndex of
 * purchase_button_text. It uses the same 1.05-row spacing as the purchase buttons, and a tap does
 * nothing.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class PurchaseTextButton extends TextPanel {
    final AfternoonTripGameView gameView;

    PurchaseTextButton(AfternoonTripGameView parent, int picIndex, int titleIndex, float rowHeight) {
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.leftPanelGroup, parent.layoutX, parent.layoutY - titleIndex * rowHeight * 1.05f, 0.2f * parent.screenHeight,
                rowHeight, 0.95f, 0.6f, false);
        this.gameView = parent;

        String[] caption = parent.getResources().getStringArray(R.array.purchase_button_text);
        setText(caption[titleIndex]);
    }

    @Override
    public void onClick() {
    }
}
