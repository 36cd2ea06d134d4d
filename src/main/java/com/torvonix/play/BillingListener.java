package com.torvonix.play;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers for an activity, each one on the given handler, while registered
 * with BillingNotifier.
 */
public abstract class BillingListener {
	final Handler handler;

	public BillingListener(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseResponse(PurchaseProduct product, ResponseCode responseCode);

	public abstract void onRestoreResponse(RestoreResponse restoreResponse, ResponseCode responseCode);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);
}
