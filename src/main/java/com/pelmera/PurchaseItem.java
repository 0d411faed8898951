package com.pelmera;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** Purchase info for a single item, parsed from the product details JSON and the purchase JSON. */
public class PurchaseItem {

    final PurchaseManager owner;
    String productId = null; // GOOGLE PLAY ID
    boolean hasPurchaseData = false; // true after setupFromPurchase()
    String signature = null;
    int index = -1;

    // GOOGLE PRODUCT INFORMATION
    String purchaseType = null; // (String) "inapp" for items created from product details
    String itemType = null; // (String) inapp or subs
    String price = "0"; // (String) formatted price, e.g. 3.25 EUR
    String title = null; // (String)
    String description = ""; // (String)

    // GOOGLE PURCHASE INFORMATION
    String rawJson = null; // (String)
    String orderId = null; // (String)
    String packageName = null; // (String)
    long purchaseTime = -1; // milliseconds since the epoch (Jan 1, 1970).
    Date purchaseDate = null; // new Date(purchaseTime)
    int purchaseState = -1; // 0 = purchased
    boolean isPurchased = false; // purchaseState == 0
    boolean isCanceled = false; // purchaseState == 1
    boolean isRefunded = false; // purchaseState == 2
    String developerPayload = null; // developer specific String

    // A TOKEN THAT UNIQUELY IDENTIFIES A PURCHASE FOR A GIVEN PRODUCT AND USER PAIR
    String purchaseToken = null; // (String)

    // THE SIGNATURE OF THE PURCHASE DATA THAT WAS SIGNED WITH THE PRIVATE KEY OF THE DEVELOPER
    String payloadSignature = null;

    String purchaseJson = null; // raw purchase JSON

    /**
     * Either JSON may be null. Without product details the item starts with no productId, and
     * setupFromPurchase takes the productId from the purchase data. Malformed rawJson throws
     * JSONException.
     */
    PurchaseItem(PurchaseManager parent, String rawJson, String purchaseJson, String signature_code) throws JSONException {
        super();
        owner = parent;

        purchaseType = "inapp";

        if (rawJson != null) { // without product details the productId is taken from the purchase data
            this.rawJson = rawJson;

            JSONObject parser = new JSONObject(rawJson);
            // optString returns an empty string for a missing key, so absent product fields become
            // "" rather than null.
            productId = parser.optString("productId");
            itemType = parser.optString("type");
            price = parser.optString("price");
            title = parser.optString("title");
            description = parser.optString("description");
        }

        if (purchaseJson != null) {
            this.setupFromPurchase(purchaseJson, signature_code);
        }
    }

    /**
     * Item created by the user: title and description default to the id and price to "0". It has
     * no purchase data until setupFromPurchase is called.
     */
    PurchaseItem(PurchaseManager parent, String productId_User) {
        super();
        owner = parent;
        this.productId = productId_User;
        this.title = productId_User; // defaults, if created by user
        this.description = productId_User; // defaults, if created by user
        this.price = "0"; // defaults, if created by user
    }

    /**
     * A null JSON, malformed JSON or a differing productId is rethrown unchecked. Fields assigned
     * before the failure keep their new values.
     */
    public void setupFromPurchase(String purchase_JSON, String signature_code) {
        try {
            if (purchase_JSON == null) {
                throw new Exception("PurchaseItem.setupFromPurchase(): Received purchase_JSON is null!");
            }

            this.purchaseJson = purchase_JSON; // null before setupFromPurchase()

            JSONObject dataParser = new JSONObject(purchase_JSON);
            orderId = dataParser.optString("orderId");
            packageName = dataParser.optString("packageName");
            purchaseTime = dataParser.optLong("purchaseTime");
            purchaseDate = new Date(purchaseTime);
            // A missing purchaseState reads as 0 and so marks the item as purchased.
            purchaseState = dataParser.optInt("purchaseState");
            developerPayload = dataParser.optString("developerPayload");

            // "token" wins over "purchaseToken". The token is "" when neither key is present.
            String token = dataParser.optString("token", dataParser.optString("purchaseToken"));
            String newProductId = dataParser.optString("productId");
            purchaseToken = token;
            payloadSignature = signature_code;

            if (this.productId == null) {
                this.productId = newProductId; // in case of user manually creating PurchaseItem
            } else if (newProductId.compareTo(productId) != 0) {
                throw new Exception("PurchaseItem.setupFromPurchase(): Received purchase_JSON has different productId: "
                        + newProductId + " <=> " + productId);
            }

            this.isPurchased = (this.purchaseState == 0);
            this.isCanceled = (this.purchaseState == 1);
            this.isRefunded = (this.purchaseState == 2);
            // Set last, so it stays false if any earlier step throws.
            this.hasPurchaseData = true;

        } catch (Throwable t) {
            // Rethrows the original Throwable unwrapped, so callers can receive checked exceptions
            // that are not declared here.
            throw PurchaseItem.<RuntimeException>sneakyThrow(t);
        }
    }

    // rethrows any exception unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
