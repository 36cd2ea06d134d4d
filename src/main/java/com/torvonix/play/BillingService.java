/*
 * Each request first checks the connected flag, which connect sets and unbind clears, then asks
 * MarketBillingService and reports the result through BillingNotifier. Owned items are also
 * written to a PurchaseDatabase opened on the context given to setContext, so that context must be
 * set before any purchase is recorded.
 */
package com.torvonix.play;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import java.util.Iterator;
import java.util.Map;

/**
 * The app's billing client: talks to the store, records owned items in the PurchaseDatabase and
 * hands every answer to the listeners through BillingNotifier.
 */
public class BillingService {
	private Context context;
	private boolean connected = false;

	public void setContext(Context context) {
		this.context = context;
	}

	public void connect() {
		connected = true;
		BillingNotifier.billingSupported(MarketBillingService.checkBillingSupported());
	}

	public void restoreTransactions() {
		if (!connected) return;
		Map held = MarketBillingService.restoreTransactions();
		for (Iterator it = held.entrySet().iterator(); it.hasNext();) {
			Map.Entry item = (Map.Entry) it.next();
			recordPurchase((String) item.getKey(), ((Integer) item.getValue()).intValue());
		}
		BillingNotifier.restoreResponse(new RestoreResponse(), ResponseCode.RESULT_OK);
	}

	public void requestPurchase(String productId) {
		if (!connected) return;
		int quantity = MarketBillingService.requestPurchase(productId);
		PurchaseProduct product = new PurchaseProduct(productId);
		// A quantity of 0 means nothing was sold, so the answer is RESULT_USER_CANCELED and no row
		// is written. A purchase that returns 1 gets RESULT_OK first, then its row, then a
		// PURCHASED state change.
		if (quantity == 0) {
			BillingNotifier.purchaseResponse(product, ResponseCode.RESULT_USER_CANCELED);
			return;
		}
		BillingNotifier.purchaseResponse(product, ResponseCode.RESULT_OK);
		recordPurchase(productId, quantity);
	}

	private void recordPurchase(String productId, int quantity) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchasedItem(productId, quantity);
		db.close();
		BillingNotifier.purchaseStateChange(PurchaseState.PURCHASED, productId, quantity,
				System.currentTimeMillis());
	}

	public void unbind() {
		connected = false;
	}
}
