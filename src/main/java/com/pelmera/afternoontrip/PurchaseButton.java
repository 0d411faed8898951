/*
 * Purchase button in the left panel group, captioned with entry nameIndex of
 * purchase_button_title. A tap passes the stored indexId to the game view's glErrorName.
 */
package com.pelmera.afternoontrip;

import com.pelmera.tools.TextPanel;

class PurchaseButton extends TextPanel {
    private int buttonIndex = 11;
    final AfternoonTripGameView gameView;

    PurchaseButton(AfternoonTripGameView parent, int indexId, int nameIndex, float rowHeight) {
        // Rows stack downward by 1.05 row heights. For example, nameIndex 2 with rowHeight 40 sits
        // 84 below layoutY.
        super(AfternoonTripGameView.logger, parent.settings, AfternoonTripGameView.guiTextureId, parent.fontRenderer, true, null,
                parent.leftPanelGroup, parent.layoutX, parent.layoutY - nameIndex * rowHeight * 1.05f, 0.35f * parent.screenHeight,
                rowHeight, 0.95f, 0.6f, true);
        this.gameView = parent;
        buttonIndex = indexId;

        String[] caption = parent.getResources().getStringArray(R.array.purchase_button_title);
        setText(caption[nameIndex]);
    }

    @Override
    public void onClick() {
        gameView.glErrorName(buttonIndex);
    }
}
