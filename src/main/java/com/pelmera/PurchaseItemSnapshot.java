/*
 * Copies a PurchaseItem's product fields into public fields at construction, for use by an
 * ItemQueryListener.
 */
package com.pelmera;

/** Basic copy of the data of a PurchaseItem, handed to an ItemQueryListener. */

public class PurchaseItemSnapshot {
    final PurchaseManager owner;
    public String productId = null;
    public boolean purchased = false;
    public String purchaseType = null;
    public String itemType = null;
    public String price = null;
    public String title = null;
    public String description = null;

    PurchaseItemSnapshot(final PurchaseManager parent, PurchaseItem purchItem) {
        owner = parent;
        productId = purchItem.productId;
        // purchased is true only if setupFromPurchase found purchaseState 0. Items without
        // purchase data stay false.
        purchased = purchItem.isPurchased;
        purchaseType = purchItem.purchaseType;
        itemType = purchItem.itemType;
        price = purchItem.price;
        title = purchItem.title;
        description = purchItem.description;
    }
}
