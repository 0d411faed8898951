package com.pelmera;

/* Receives the queried purchase items. */

public interface ItemQueryListener {
    /**
     * Called with a status code and snapshots of the items the query returned.
     */
    public void onItemsQueried(int purchaseStatus, PurchaseItemSnapshot[] queriedItemsSnapshot);
}
