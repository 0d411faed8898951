/*
 * Receives the bind callbacks for the billing service and drives setup of a PurchaseManager by
 * writing its billingService field directly. On connect it wraps the binder, checks for version 3
 * in-app support, then loads product details before owned purchases. On disconnect it clears the
 * service and logs at unusable, which lowers the manager's status. Any exception during setup is
 * logged as unsupported and is not thrown back to the system.
 */
package com.pelmera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
	
	final PurchaseManager manager;
	private final String[] skus, testSkus;

	BillingServiceConnection(PurchaseManager pm, String[] skus, String[] testSkus) {
			this.manager = pm;
			this.skus = skus;
			this.testSkus = testSkus;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		manager.billingService = null;
		manager.logMessage(-1, "Billing Service onDisconnected(): Billing Service"
								+ "not longer available.");
	}

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
		
		manager.billingService = IInAppBillingService.Stub.asInterface(service);
		
		// check for v3 support, then query:
		try {
			manager.logMessage(2, "Billing Service onConnected(), checking for in-app billing 3 support.");
			
			// check for in-app billing v3 support
			int response = manager.billingService.isBillingSupported(3, manager.context.getPackageName(), "inapp");
			if (response != 0) {
				manager.logMessage(-2, "Error checking for in-app billing v3 support: " 
						+ PurchaseManager.responseDescription(response));
			} else {
			
				manager.logMessage(2, "Billing Service supports version 3 on " + manager.context.getPackageName());
				
				// Details must load first, because startSetup matches owned purchases against the
				// items this call adds.
				manager.querySkuDetails(skus, testSkus);
				manager.startSetup();
			}
		} catch (Exception e) {
			manager.logMessage(-2, "Billing Service unavailable: Exception while setting "
									+ "up OSC: "
									+ e.toString() + "\nMessage: " + e.getMessage());
		}
	}
}
