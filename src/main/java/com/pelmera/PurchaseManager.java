/*
 * Runs version 3 in-app billing for one app. It binds to the store's billing service, loads
 * product details and owned purchases, checks purchase signatures against an RSA key decoded from
 * encodedKey with the app name, and launches purchase flows whose results it matches by request
 * code. One status code tracks health: logMessage only ever lowers it, startSetup lifts it from
 * unknown to okay, and purchase actions refuse to run below warning. The activity must forward
 * onActivityResult to handleActivityResult and call dispose at the end. User-facing lines collect
 * in messageLog, read through takeMessageLog.
 */
package com.pelmera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.pelmera.tools.Base64;
import com.pelmera.tools.ErrorLog;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MiscUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

	private final int apiVersion = 3;
	
	/**
	 * Codes are ordered by severity: logMessage keeps the lowest code seen, so error (-3, declared
	 * below with okay 2 and message 3) outranks everything, and only okay and warning permit
	 * purchases.
	 */
	private final int statusWarning = 1,
						statusUnknown = 0,
						statusUnusable = -1, 
						statusUnsupported = -2;
	Logger logger = null;

	/**
	 * Starts at unknown (0); startSetup raises it to okay only if nothing lower was logged first,
	 * and every other change comes from logMessage lowering it.
	 */
	private int status = statusUnknown;
	/**
	 * Parallel to statusMessages: logMessage appends each non-okay code here and its text there at
	 * the same index.
	 */
	Vector<Integer> statusCodes = new Vector<Integer>();
	Vector statusMessages = new Vector();
	/**
	 * Holds only statusMessage texts, the same lines that are appended to messageLog.
	 */
	Vector userMessages = new Vector();
	private String messageLog = "";
	/**
	 * PurchaseItem objects: the product details from querySkuDetails, followed by the test ids.
	 * Owned purchases and purchase results update these entries in place and never add new ones.
	 */
	private Vector purchaseItems = new Vector();
	/**
	 * Both must be true before getPurchaseItemInformation2 returns anything; each is set on the
	 * first usable answer from its query.
	 */
	private boolean detailsLoaded = false, purchasesLoaded = false;
	private ItemQueryListener listener = null;
	Context context = null;
	/**
	 * Set by BillingServiceConnection when bound and cleared on disconnect or dispose; the query
	 * and purchase methods call it without a null check.
	 */
	IInAppBillingService billingService = null;
	private ServiceConnection serviceConnection = null;
	// used to calculate onActivityResult() requestCode by item
	private int requestSeed = 987;
	private String encodedKey = "";
	private String[] testProductIds = null;
	/**
	 * decodePublicKey takes its shifts from this name's letters, and the error dialog title uses
	 * it too.
	 */
	String appName = "Example App";
	
	public PurchaseManager( Activity activity,
							ItemQueryListener listener,
							Logger logger,
							String encodedKey,
							String[] skus,
							String[] testProductIds,
							int requestSeed,
							String appName) {
		
		// The application context, not the activity, is kept and used for binding and package
		// queries.
		this.context = activity.getApplicationContext();
		this.listener = listener;
		// Must be assigned before the logMessage calls below, because logMessage calls logger.log
		// unconditionally.
		this.logger = logger;
		this.requestSeed = requestSeed;
		this.encodedKey = encodedKey;
		this.testProductIds = testProductIds;
		this.appName = appName;
		
		// bind to play store billing v3 service:
		if (this.serviceConnection == null) {
			// The same test id array goes to the connection and to this.testProductIds, so
			// querySkuDetails appends exactly the ids that verifyPurchase and launchPurchaseFlow
			// accept.
			this.serviceConnection = new BillingServiceConnection(this, skus, testProductIds);
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending"); // a service intent must be explicit since Android 5
			
			// Binds only if some service answers the intent. Otherwise status drops to
			// unsupported, no connect callback will arrive, and billingService stays null.
			if (!this.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
				logMessage(2, "binding to Billing Service ...");
				// Returns at once; the service arrives later in onServiceConnected, so nothing
				// here may use billingService yet.
				this.context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				logMessage(statusUnsupported, "Billing Service unavailable on this device.");
				this.serviceConnection = null; // never bound, so dispose() must not unbind it
			}
		}
	}
	
	/* *********** */
	/* *STARTING * */
	/* *********** */
	
	private int mod(int x, int n){
	    // Floor modulus. Java's % keeps the dividend's sign, so for x=-5, n=91 it gives -5; then
	    // (-5+91)%91 = 86. The result always lies in 0..n-1 for positive n.
	    return ((x % n) + n) % n;
	}
	
	private int getResponseCode3(Intent intent) {
		// Throws NullPointerException if the intent has no extras; handleActivityResult's catch
		// absorbs that.
		return getResponseCode2(intent.getExtras().get("RESPONSE_CODE"));
	}
	
	private int getResponseCode4(Bundle b) {
		return getResponseCode2(b.get("RESPONSE_CODE"));
	}

	/**
	 * Normalises a RESPONSE_CODE value. A missing value counts as 0 with a warning, and an Integer
	 * is used as is. A Long is narrowed to its low 32 bits, so 4294967297L becomes 1. Any other
	 * type logs an error and throws.
	 */
	private int getResponseCode2(Object respCodeObj) {
		int result;
		
		if (respCodeObj == null) {
			logMessage(statusWarning, "getResponseCode() object is null: no response code, assuming OK (known issue)");
			result = 0;
        } else if (respCodeObj instanceof Integer) {
           result = ((Integer)respCodeObj).intValue();
        } else if (respCodeObj instanceof Long) {
            result = (int)((Long)respCodeObj).longValue();
        } else {
           final String errMsg = "ERROR getResponseCode(): Unexpected type for response code. "
           		+ respCodeObj.getClass().getName();
			logMessage(statusError, errMsg);
           throw new RuntimeException(errMsg);
        }
        
        return result;
	}
	
	/**
	 * Requires billingService to be bound. Fetches details for all skus in one call, wraps each
	 * returned JSON in a PurchaseItem, then adds one item per test id. Remote and JSON failures
	 * propagate to the caller.
	 */
	void querySkuDetails(String[] skus, String[] testProductIds) throws RemoteException, JSONException {
		
		logMessage(statusOkay, "Billing Service onConnected(), queryForAvailableSku details ...");
		final ArrayList<String> skuList = new ArrayList<String>();
		for(int i=0;i<skus.length;i++)
			skuList.add(skus[i]);
		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		final Bundle skuDetails = billingService.getSkuDetails(3, this.context.getPackageName(),
													"inapp", querySkus);
		
	    int detailsQueried = -1;
	    // A DETAILS_LIST counts as success even when it is empty; the response code is examined
	    // only when the list is absent.
	    if (skuDetails.containsKey("DETAILS_LIST")) {
			detailsQueried = skuDetails.getStringArrayList("DETAILS_LIST").size();
			// Fewer details than skus, e.g. 2 of 3, is reported as an error, but the two received
			// are still loaded.
			if (detailsQueried < skus.length)
				reportError("QDM",
							"queryForAvailableSkus() did receive less details than queried for: "
									+ detailsQueried + " < " + skus.length);
			
	    	final ArrayList<String> detailsJSONArray =
	    			skuDetails.getStringArrayList("DETAILS_LIST");
			this.detailsLoaded = true;
			for (String jsonDetails : detailsJSONArray) {
				PurchaseItem item = new PurchaseItem(this, jsonDetails, null, null);
				this.purchaseItems.add(item);
			}
			// Test ids are appended whatever the details contained, so an id also listed in skus
			// appears twice.
			for (String id : testProductIds) {
				this.purchaseItems.add(new PurchaseItem(this, id));
			}
	    } else {
			int response = getResponseCode4(skuDetails);
			// Code 6 is treated as a connectivity problem and lowers status to unusable rather
			// than error.
			if (response == 6) {
				logMessage(statusUnusable, "Billing Service unavailable. Check internet connection.");
			} else if (response != 0) {
				reportError("QAR",
							"queryForAvailableSkus() failed: " +
								responseDescription(response));
			} else {
				// Code 0 with no list is a contradictory answer and is reported under its own bug
				// code.
				reportError("QNN",
							"queryForAvailableSkus() failed: "
								+ "returned neither an error nor a detail list.");
			}
	    }
	}
	
	/**
	 * Returns true only when an RSA SHA1 signature under the decoded key validates the data, or
	 * when unsigned data has a productId equal to a test id. Key and encoding problems throw,
	 * while an invalid key or a signature error just returns false.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signedData.length() == 0) {
			logMessage(statusError, "verifyPurchase: signedData is null or empty!");
			return false;
		}
		if (signature == null || signature.length() == 0) {
			String purchasedProductId = null;
			try {
				// optString with a null fallback yields null for a missing productId, and
				// unparseable JSON also maps to null, so neither can match a test id.
				purchasedProductId = new JSONObject(signedData).optString("productId", null);
			} catch (JSONException e) {
				purchasedProductId = null;
			}
			for(String productId : this.testProductIds) {
				if (purchasedProductId != null && purchasedProductId.equals(productId)) {
					logMessage(statusWarning, "verifyPurchase: signature is null or empty, "
												+ "but test id was used: " + productId);
					return true;
				}
			}				
			logMessage(statusError, "verifyPurchase: signature is null or empty!");
			return false;

		}
		boolean result = false;
		try {
			String decoded = decodePublicKey();
			// decodePublicKey yields Base64 text; its bytes are then read as an X.509 encoded
			// public key.
			byte[] decodedKey = Base64.decode(decoded);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key =
					keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

			Signature rsaSignature = Signature.getInstance("SHA1withRSA");
			rsaSignature.initVerify(key);
			// getBytes uses the platform default charset, so signedData must be passed exactly as
			// received for the signature to match.
			rsaSignature.update(signedData.getBytes());
			if (!rsaSignature.verify(Base64.decode(signature))) {
				logMessage(statusError, "verifyPurchase: signature verification failed, signature does not match data.");
			} else {
				logMessage(statusOkay,
						"verifyPurchase: signature verification successfull, signature does match data.");			
				result = true;
			}
		} catch (NoSuchAlgorithmException e) {
			logMessage(statusError, "verifyPurchase: failed due to NoSuchAlgorithmException.");
			// A missing RSA or SHA1 implementation is rethrown unchecked; startSetup and
			// handleActivityResult absorb it in their broad catch blocks.
			throw new RuntimeException(e);
		} catch (IOException e) {
			logMessage(statusError, "verifyPurchase: failed, due to Base64 decoding IOException.");
			// Base64 decoding failures, like the bad key spec below, become
			// IllegalArgumentException rather than a false result.
			throw new IllegalArgumentException(e);
		} catch (InvalidKeySpecException e) {
			logMessage(statusError, "verifyPurchase: failed, due to Invalid key specification Exception.");
			throw new IllegalArgumentException(e);
		} catch (InvalidKeyException e) {
			// These two exceptions are only logged and fall through to return false.
			logMessage(statusError, "verifyPurchase: failed, due to Invalid key Exception.");
		} catch (SignatureException e) {
			logMessage(statusError, "verifyPurchase: failed, due to Signature exception.");
		}
		return result;
	}
	
	/* ************** */
	/* * STATUS Code * */
	/* ************** */
	
	private final static int statusOkay = 2,
							statusMessage = 3,
							statusError = -3;

	/**
	 * Codes outside the seven statuses, e.g. 5, fall back to the hyphenated text, which differs
	 * from the text for status 0.
	 */
	String statusText(int code) {
		String result = "STATUS: U-N-K-N-O-W-N";
		switch(code) {
		case statusUnknown: result = "STATUS: UNKNOWN"; break;
		case statusOkay: result = "STATUS: OKAY"; break;
		case statusWarning: result = "STATUS: WARNING"; break;
		case statusMessage: result = "STATUS: MESSAGE"; break;
		case statusUnusable: result = "STATUS: UNUSEABLE"; break;
		case statusError: result = "STATUS: ERROR"; break;
		case statusUnsupported: result = "STATUS: UNSUPPORTED"; break;
		}
		return result; 
	}

	/**
	 * Every reported error lowers status to error and creates an ErrorLog through logMessage. It
	 * also queues a user line carrying the short bug code, e.g. "Error 'QDM' handling purchase",
	 * into messageLog.
	 */
	private void reportError(String bugCode, String message) {
		logMessage(statusError, message);
		logMessage(statusMessage, "Error '"+bugCode+"' handling purchase. Try restarting the app.");
	}
	
	// translations of the BILLING_RESPONSE_RESULT_* codes
    private static String responseMessage(int code) {
    	// Codes outside 0..8 leave this empty, so responseDescription adds nothing after its own
    	// text.
    	String messageText = "";
    	
    	switch(code) {
    		case 0:
	        messageText= "Success.";
	        break;
    		case 1:
	        messageText= "User Canceled.";
	        break;
    		case 3:
	        messageText= "Billing API version is not supported for the type requested.";
	        break;
    		case 6:
	        messageText= "Fatal error during the API action.";
	        break;
	        case 5:
	        messageText= "Invalid arguments provided to the API, or not correctly signed, or not properly set in Google Play, or permissions missing from manifest.";
	        break;
	        case 7:
	        messageText= "Failure to purchase since item is already owned.";
	        break;
	        case 8:
	        messageText= "Failure to consume since item is not owned.";
	        break;
	        case 4:
	        messageText= "Item unavailable.";
	        break;
	        case 2:
	        messageText= "this response code is unused according to documentation.";
	        break;
    	}
    	return messageText;
    }
    
    /**
     * Joins the constant name and responseMessage's text with only the comma. For example, 6 gives
     * "6: BILLING_RESPONSE_RESULT_ERROR,Fatal error during the API action." and 42 gives "Unknown
     * response code: 42".
     */
    static String responseDescription(int code) {
    	String result = "";
        switch(code) {
	    	case 0:
	    	result = "0: BILLING_RESPONSE_RESULT_OK,";
	    	break;
	        case 1:
	    	result = "1: BILLING_RESPONSE_RESULT_USER_CANCELED,";
	    	break;
	        case 2:
	    	result = "2: UNKNOWN,";
	    	break;
	        case 3:
	    	result = "3: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,";
	    	break;
	        case 4:
	    	result = "4: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,";
	    	break;
	        case 5:
	    	result = "5: BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,";
	    	break;
	        case 6:
	    	result = "6: BILLING_RESPONSE_RESULT_ERROR,";
	    	break;
	        case 7:
	    	result = "7: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,";
	    	break;
	        case 8:
	    	result = "8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,";
	    	break;
	        default:
	        result = "Unknown response code: " + code;
        }
    	result += responseMessage(code);
        return result;
    }

	
	/* *************** */
	/* *QUERY ITEMS * */
	/* *************** */
	
	final void startSetup() {
		// Must follow querySkuDetails, since owned purchases only update items that are already
		// loaded.
		try {
			queryOwnedPurchases();
		
		// Only an untouched status becomes okay. An error logged during the query keeps status at
		// error, and the listener is still notified with that value.
		if (this.status == statusUnknown) this.status = statusOkay;

		logMessage(statusOkay, "IAB service setup done, calling Listener...");
		notifyListener();
		} catch (Exception e) {
			// Any exception, including an unchecked one from verifyPurchase, sets status to
			// unsupported unless status is already error.
			logMessage(statusUnsupported,
					"Billing Service unavailable: Exception while setting up CP: "
							+ e.toString() + "\nMessage: " + e.getMessage());
		}
	}
	
	/**
	 * Pages through owned purchases with the continuation token. Each page must carry the three
	 * parallel lists, which are read at the same index i.
	 */
	private void queryOwnedPurchases() throws RemoteException, JSONException {
		logMessage(statusOkay, "Billing Service oC, querying purchased items for Package: "
				+ this.context.getPackageName() + " ...");
		Bundle ownedItems;
		String continuationToken = null;
		int response;
		do {
			ownedItems = billingService.getPurchases(3, this.context.getPackageName(),
											"inapp", continuationToken);
			
			response = getResponseCode4(ownedItems);
			if (response != 0) {
				reportError("QUR",
						"gP failed: "
								+ responseDescription(response));
				// Leaves the whole paging loop on the first failed page; purchasesLoaded stays
				// false if that was the first page.
				return;
			} else if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				String keysList = "";
				for(String keyName : ownedItems.keySet())
					keysList += keyName + ", ";
				reportError("QFM",
						"gP did not return required fields. returned keys: " + keysList);
				return;
			}
			// Set even when the lists are empty, so a user with no purchases still counts as
			// loaded.
			this.purchasesLoaded = true;
			ArrayList<String> _purchaseData = ownedItems
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> _signatures = ownedItems
					.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> _items = ownedItems
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			for (int i = 0; i < _purchaseData.size(); ++i) {
				String _purchaseStr = _purchaseData.get(i);
				String _signature = _signatures.get(i);
				String _itemStr = _items.get(i);
				if (verifyPurchase(_purchaseStr, _signature)) {
					logMessage(statusOkay, "gFUPP: qP returns as #" + i + " owned product: "
							+ _itemStr);
					
					// Parsed only for productId and purchaseToken. The state that is kept lives on
					// the matching item in purchaseItems, and a purchase of an unlisted product
					// changes nothing.
					PurchaseItem purchase = new PurchaseItem(PurchaseManager.this, null,
																_purchaseStr, _signature);
					for (PurchaseItem item : (Vector<PurchaseItem>) purchaseItems) {
						
						if (item.productId.compareTo(purchase.productId) == 0) {
							item.setupFromPurchase(_purchaseStr, _signature);
						}						
					}
					
					if (purchase.purchaseToken == null ||
							purchase.purchaseToken.length() == 0) {
						// Only logged; the matching item was already updated above.
						logMessage(statusWarning, "qFUP BUG: PurchaseItem has empty/null token! JSON: " + _purchaseStr);
					}
				} else {
					// A failed signature skips just this entry, and paging continues.
					reportError("QSE",
								"qFUP signature verification failed. Not adding item. SignedData JSON: " +
										_purchaseStr + ". Signature: " + _signature);
				}
			}
			// An absent or empty token ends the loop.
			continuationToken =
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && continuationToken.length() > 0);
	}
	
	private void notifyListener() {
		// Sized to purchaseItems, so each snapshot sits at its item's index.
		PurchaseItemSnapshot[] purchases
				= new PurchaseItemSnapshot[purchaseItems.size()];
		// With no items the listener is never called, and status drops to unusable instead.
		if (this.purchaseItems.size() > 0) {
			String productsQueried = "";
			for (int i = 0; i < this.purchaseItems.size(); i++) {
				// The "android.test." shortening affects only this log text, not the snapshots.
				productsQueried += ((PurchaseItem)this.purchaseItems
											.elementAt(i)).productId
										.replace("android.test.", "test.")
									+ (((PurchaseItem)this.purchaseItems
											.elementAt(i)).isPurchased ? "=yes, " : "=no, ");
				purchases[i] = new PurchaseItemSnapshot(this,
											((PurchaseItem)this.purchaseItems.elementAt(i)));
			}
			logMessage(statusOkay, "calling Listener.notifyOnPurchases() with: "
					+ productsQueried);
			// Passes the current status, which may be warning or error rather than okay.
			this.listener.onItemsQueried(this.status, purchases);
		} else {
			logMessage(statusUnusable, "NOP: no purchase items available.");
		}
	}

	private String currentStatusText() {
		return statusText(this.status);
	}
	
	// every second character of the encoded key is filler, the others are shifted by the app name's letters
    public String decodePublicKey() {
    	String returnString = "";
    	int keyPos = 0;
    	boolean w = false;
    	// Even indices (0, 2, ...) are skipped because w starts false. Each odd index is decoded
    	// and advances keyPos, which cycles through appName.
    	for (int i = 0; i < this.encodedKey.length(); ++i) {
    		int shift = 0, c = 0;
    		if (!w) {
    			w = true;
    			continue;
    		}
    		// The shift is the lowercased letter's alphabet position, from 'a'=1 to 'z'=26; other
    		// characters give other values, e.g. a space gives -64.
    		shift = (this.appName.toLowerCase().charAt(keyPos%this.appName.length()) - 96);
    		// Subtracts the shift and wraps the result into 32..122. With shift 5, 'A' (65)
    		// becomes mod(28, 91)+32 = 60, which is '<'; results below 32 wrap to the top of the
    		// range.
    		c = mod(this.encodedKey.charAt(i) - shift - 32, 91) + 32;
    		char _c = (char)c;
    		returnString += _c;
    		keyPos++;
    		w = false;
    	}
    	return returnString;
    }

	/* **************** */
	/* * SNAPSHOT API * */
	/* **************** */
	
	public String takeMessageLog(boolean clear) {
		// Returns the user-facing lines logged since the last clearing call; clear=false keeps
		// them for the next call.
		String returnLog =  new String(this.messageLog);
		if (clear) {
			this.messageLog = "";
		}
		return returnLog;
	}
	
	/* ********** */
	/* * ACTIONS * */
	/* ********** */
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		logMessage(statusOkay, "handlePurchaseActivityResult() was called...");
		try {
		
		// Status must be warning or okay; after an error, a disconnect or dispose, results are
		// only reported and never applied.
		if (this.status >= statusWarning) {
			PurchaseItem item = null;
			// Matches requestCode to the index that launchPurchaseFlow assigned, and the last
			// matching item wins. Request codes from unrelated activities are reported as HPU
			// errors.
			for (PurchaseItem i : (Vector<PurchaseItem>) this.purchaseItems) {
					if (i.index == requestCode)
						item = i;
			}
			if (item == null) {
				reportError("HPU",
						"handlePurchaseActivityResult() can't find productId for received requestCode: "
								+ requestCode);
				return;
			} else if (data == null) {
				reportError("HIN", "handlePurchaseActivityResult() received Intent is null.");
				return;
			}
			
			// Read before the result-code checks, so a cancel still logs the store's response
			// code.
			int responseCode = getResponseCode3(data); 
			// Branch order matters: cancel comes first, then OK with a non-zero response, then any
			// other result code. That leaves only OK with response 0 for the final branch.
			if (resultCode == Activity.RESULT_CANCELED) {
				logMessage(statusWarning, 
							"handlePurchaseActivityResult() Purchase canceled by user, response: "
					 		+ responseDescription(responseCode));
				logMessage(statusMessage,
						"Purchase canceled. ");
			} else if (resultCode == Activity.RESULT_OK &&
						responseCode != 0) {
				reportError("HIR",
							"handlePurchaseActivityResult() Problem purchashing item: Result code was OK "
							+ "but in-app billing response was not OK, instead: "
							+ responseDescription(responseCode));
			} else if (resultCode != Activity.RESULT_OK) {
				reportError("HUR",
						"handlePurchaseActivityResult() Purchase failed. "
						+ "Unknown result code: " + resultCode
						+ ". Response: " + responseDescription(responseCode));
			} else if (resultCode == Activity.RESULT_OK &&
					responseCode == 0) {
				// succesfull result!
				// --> get results, check signature, verify request code & payload
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				// When data or signature is missing, products with "android.test." in their id
				// return with only a warning, and nothing is applied to the item.
				if (purchaseData == null || purchaseData.length() == 0) {
					if (item.productId.contains("android.test.")) {
						logMessage(statusWarning, "handlePurchaseActivityResult() BUG: purchaseData is null or empty! "
								+ "ignoring because test product id used: " + item.productId);		
						return;
					} else {
						reportError("HPN", "handlePurchaseActivityResult() BUG: purchaseData is null or empty.");
						return;
					}
				} else if (dataSignature == null || dataSignature.length() == 0) { 
					if (item.productId.contains("android.test.")) {
						logMessage(statusWarning, "handlePurchaseActivityResult() BUG: dataSignature is null or empty! "
								+ "ignoring because test product id used: " + item.productId);		
						return;
					} else {
						reportError("HSN", "handlePurchaseActivityResult() BUG: dataSignature is null or empty.");
						return;
					}
				}
				
				logMessage(statusOkay, "handlePurchaseActivityResult() "
										+ "Successfully received purchase intent, "
										+ "purchase data and signature.");
				
				PurchaseItem purchase = new PurchaseItem(PurchaseManager.this, null, purchaseData, dataSignature);
				
				// item.signature holds the payload sent by launchPurchaseFlow, and the returned
				// developerPayload must equal it before the signature is checked.
				if (item.signature.compareTo(purchase.developerPayload) != 0) {
					reportError("HPE",
								"handlePurchaseActivityResult() developer payload received does not fit to sended: "
										+ purchase.developerPayload + " <=> " + item.signature);
				} else if (!verifyPurchase(purchaseData, dataSignature)) { 
					reportError("HSE",
							"handlePurchaseActivityResult() Purchase signature verification failed for: "
									+ purchase.productId);
				} else {
					// everything was okay
					item.setupFromPurchase(purchaseData, dataSignature);
					logMessage(statusOkay, "handlePurchaseActivityResult() Purchase succesfull: "
												+ "signature verified, developer payload "
												+ "compared, request code fitting!");
					logMessage(statusMessage, "Purchase of " + item.productId + " completed.");
				}
			}
		} else {
			reportError("HSE", "handlePurchaseActivityResult() can't work, current Status is: "
								+ currentStatusText());
		}
		
		} catch (Exception ex) {
			// Any exception, e.g. an intent without extras, ends here and is logged as an error
			// without being rethrown.
			logMessage(statusError, "handlePurchaseActivityResult() catched Exception: "
									+ ex.toString());
			new ErrorLog("PurchaseManager","handlePurchaseActivityResult()", ex);
		}
	}

	
	/* *********** */
	/* * UTILITY * */
	/* *********** */
	
	public void logMessage(int messageType, String message) {
		// Status only moves down. For example, at okay (2) a warning (1) lowers it, while a
		// message (3) leaves it unchanged.
		if (messageType < this.status) this.status = messageType;
		// Okay messages go only to the logger; all others are kept in the parallel status vectors.
		if (messageType != statusOkay) {
			this.statusCodes.add(messageType);
			this.statusMessages.add(message); }
		if (messageType == statusMessage) {
			this.userMessages.add(message);
			this.messageLog += message + "\n";
		}
		// The logger and ErrorLog receive the message with its status text prefixed.
		message = statusText(messageType) + ": " + message;
		this.logger.log(1, "PurchaseManager " + message);
		if (messageType == statusError) {
			new ErrorLog("PurchaseManager", message);
		}
	}

	public void showErrorDialog(Context context, String message) {
		// Shows the dialog only at error status (-3); unsupported and unusable show nothing.
		if (this.status <= statusError) {
			String stackTrace = "";
			StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
			// Builds numbered lines such as "0: ..." from the current thread's stack; they go to
			// ErrorEmailListener together with the message.
			for(int i = 0; i < stackArray.length; i++) {
				stackTrace += ""+i+": " + stackArray[i].toString() + "\n";
			}
			new AlertDialog.Builder(context)
		    .setTitle(appName+" says 'help!'")
		    .setMessage("An Error occured.\n\n" + message + "\n\nPlease help me fix it by sending me an automatic generated email.")
		    .setPositiveButton("Continue without sending", new ContinueClickListener(this))
		    .setNegativeButton("Send email to developer", new ErrorEmailListener(this, context, message, stackTrace))
		    .show();
		}
	}
	
	/**
	 * Returns true only after the buy intent has been launched. The outcome arrives later in
	 * handleActivityResult, under requestCode item.index.
	 */
	public boolean launchPurchaseFlow(Activity launchingActivity, String productIdentifier) {
		boolean result = false;
		// Requires okay or warning status and a matching productId among purchaseItems.
		if (this.status >= statusWarning) {
			
			PurchaseItem item = null;
			for (PurchaseItem i : (Vector<PurchaseItem>) this.purchaseItems) {
					if (i.productId.compareTo(productIdentifier) == 0)
						item = i;
			}
			if (item == null) {
				reportError("RUP", "requestPurchase() can't work, unknown productId: " + productIdentifier);
				return false;
			}
			
			try { // throws IntentSender.SendIntentException, RemoteException
				// The payload is "dP" plus 30 random characters, 32 in all, stored on the item so
				// handleActivityResult can compare it.
				item.signature = "dP";
				for(int i = 0; i < 30; ++i) {
					item.signature += MiscUtils.randomAlphanumericChar();
				}

				// The request code comes from purchase type, product id and requestSeed, so one
				// product always gets the same code for a given seed.
				String data = item.purchaseType + productIdentifier + this.requestSeed;
				item.index = data.hashCode() & Integer.MAX_VALUE; // a result comes back only to a code >= 0

				String packageName = this.context.getPackageName();
				logMessage(statusMessage, "Requesting purchase of " + productIdentifier + "...");

				Bundle buyIntentBundle = this.billingService.getBuyIntent(
						3, packageName, productIdentifier,
						"inapp", item.signature);
				
				int response = getResponseCode4(buyIntentBundle);
				if (response != 0) {
					// On response 7 (already owned), any test id contained in the requested
					// product id is consumed, and the method returns false so the user can try
					// again.
					if (response == 7) {
						logMessage(statusWarning, responseMessage(response));
						logMessage(statusMessage, "Can't buy, already owned!");
						for (String sku : this.testProductIds) {
							if (productIdentifier.contains(sku)) {
								// The consume token joins type, package name and id with colons,
								// e.g. "inapp:" + package + ":x" for test id x.
								String token = "inapp" 
											+ ":" + this.context.getPackageName() + ":" + sku;
								int token_result = this.billingService.consumePurchase(3, this.context.getPackageName(), token);
								if (token_result == 0) {
									logMessage(statusWarning, "requestPurchase() already owned: " + sku
											+ ", consumed it! now you can try again!");
								} else {
									reportError("RCF", 
											"requestPurchase() already owned: " + sku
												+ ", trying to consume failed! purchaseToken: " + token
												+ " returned result: " + responseMessage(token_result));
								}
							}
						}
						return false;
					} else {
						reportError("RBI", "requestPurchase() unable to getBuyIntent: "
								+ responseDescription(response));
						return false;
					}
				}

				// The BUY_INTENT PendingIntent is started for result with an empty fill-in intent
				// and zero flags.
				PendingIntent pendingIntent =
						buyIntentBundle.getParcelable("BUY_INTENT");
				logMessage(statusOkay, "requestPurchase() launching buy intent for " 
										+ productIdentifier + ". Request code: " 
										+ item.index);
				
				launchingActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						item.index, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0)); // will result in onActivityResult
				result = true;
			} catch (IntentSender.SendIntentException e) {
				String errorText = "SendIntentException while launching purchase flow for sku "
						+ productIdentifier;
				reportError("RSF", errorText);
				new ErrorLog("PurchaseManager", "requestPurchase() " + errorText, e);
			} catch (RemoteException e) {
				String errorText = "RemoteException while launching purchase flow for sku "
						+ productIdentifier;
				reportError("RRF", errorText);
				new ErrorLog("PurchaseManager", "requestPurchase() " + errorText, e);
			}
									
		} else {
			// Before setup finishes, or after errors, a disconnect or dispose, purchases are
			// refused.
			reportError("RSE", "requestPurchase() can't work, current Status is: "
					+ currentStatusText());
		}
		return result;
	}
	
	
	/* ********** */
	/* * CHECK  * */
	/* ********** */
	
	
	public boolean isPurchased(String productIdentifier) {
		// False also covers the not-yet-loaded state and unknown ids, not only unowned products.
		PurchaseItemSnapshot item = getPurchaseItemInformation2(productIdentifier);
		if (item == null)
			return false;
		else
			return item.purchased;
	}
	
    public PurchaseItemSnapshot getPurchaseItemInformation2(String productIdentifier) {
		PurchaseItemSnapshot returnedItem = null;
    	// Returns null until the service is connected and both the details query and the
    	// owned-purchase query have succeeded; each missing step logs why.
    	if (this.status == 0) {
			// Logging at unknown (0) while status is 0 leaves status unchanged.
			logMessage(statusUnknown, "getPurchaseItemInformation() called but connection not yet set.");
		} else if (!this.detailsLoaded) {
			logMessage(statusWarning, "getPurchaseItemInformation() called but not yet received DETAILS answer from service!");
		} else if (!this.purchasesLoaded) {
			logMessage(statusWarning, "getPurchaseItemInformation() called but not yet received PURCHASE answer from service!");
		} else {
			PurchaseItem purchase = null;
			for (PurchaseItem item : (Vector<PurchaseItem>) this.purchaseItems) {
				// Returns a snapshot of the first item whose product id is equal.
				if (item.productId.compareTo(productIdentifier) == 0) {
					purchase = item;
					returnedItem = new PurchaseItemSnapshot(this, purchase);
					return returnedItem;
				}
			}
			logMessage(statusWarning, "getPurchaseItemInformation() unknown product id: " + productIdentifier);					
		}
		return returnedItem;
	}

	
	/* ********* */
	/* * FLOW  * */
	/* ********* */
			
	public boolean isUnsupported() {
		return this.status == statusUnsupported;
	}
	
	/**
	 * Null means setup succeeded (okay or warning) and nothing needs showing; unusable and error
	 * share the last text.
	 */
	public String getSetupMessage() {
		String message = null;
		if (status == statusOkay || status == statusWarning) {
			// message=null !
		} else if (status == statusUnknown) {
			message = "Please wait, trying to connect.\n"
					+ "(Hint: You need an active internet connection!)";
		} else if (status == statusUnsupported) {
			message =  "In App Purchase is not possible on this device. "
					+ "(Please close the app. Try updating Google Play Market App or "
					+ "Android OS. Restart the app.)";
		} else {
			message =  "In App Purchase is not possible, an Error occured. "
					+ "(Please check your internet connection! Then restart the app.)";
		}
		return message;
	}
	
	public void dispose() {
	    if (this.serviceConnection != null) {
			// Logging at unusable also lowers status, so later purchase calls are refused.
			logMessage(statusUnusable, "onDestroy() is unbinding ServiceConnection...");
			if (this.context != null) {
				this.context.unbindService(this.serviceConnection);
			}
			this.serviceConnection = null;
			// Cleared so that later calls do not use the unbound service.
			this.billingService = null;
		} else {
			logMessage(statusUnusable, "onDestroy() was called, but ServiceConnection is already null!");			
		}
	
	}
	
}
