/*
 * Handles the error dialog's continue button; it holds the PurchaseManager but acts on nothing, so
 * only the dialog's usual dismissal happens.
 */
package com.pelmera;

import android.content.DialogInterface;

class ContinueClickListener implements
		android.content.DialogInterface.OnClickListener {
	
	final PurchaseManager manager;

	ContinueClickListener(PurchaseManager pm) {
		this.manager = pm;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
