package com.torvonix.play;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Hands each billing answer to every registered listener, on that listener's own handler.
 */
public class BillingNotifier {
	private static HashSet listeners = new HashSet();

	public static synchronized void register(BillingListener listener) {
		listeners.add(listener);
	}

	public static synchronized void unregister(BillingListener listener) {
		listeners.remove(listener);
	}

	static synchronized void billingSupported(final boolean supported) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			final BillingListener listener = (BillingListener) it.next();
			listener.handler.post(new Runnable() {
				public void run() {
					listener.onBillingSupported(supported);
				}
			});
		}
	}

	static synchronized void purchaseResponse(final PurchaseProduct product, final ResponseCode responseCode) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			final BillingListener listener = (BillingListener) it.next();
			listener.handler.post(new Runnable() {
				public void run() {
					listener.onPurchaseResponse(product, responseCode);
				}
			});
		}
	}

	static synchronized void restoreResponse(final RestoreResponse response, final ResponseCode responseCode) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			final BillingListener listener = (BillingListener) it.next();
			listener.handler.post(new Runnable() {
				public void run() {
					listener.onRestoreResponse(response, responseCode);
				}
			});
		}
	}

	static synchronized void purchaseStateChange(final PurchaseState state, final String itemId,
			final int quantity, final long purchaseTime) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			final BillingListener listener = (BillingListener) it.next();
			listener.handler.post(new Runnable() {
				public void run() {
					listener.onPurchaseStateChange(state, itemId, quantity, purchaseTime, null);
				}
			});
		}
	}
}
