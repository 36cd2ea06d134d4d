/*
 * Hands each billing answer to the registered listeners. Each static notify method wraps its
 * listener call in an Answer, and post queues that Answer on every listener's own handler, so
 * listeners run on their handlers' threads, not the caller's.
 */
package com.torvonix.play;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Hands each billing answer to every registered listener, on that listener's own handler.
 */
public class BillingNotifier {
	private static HashSet listeners = new HashSet();

	private interface Answer {
		void deliverTo(BillingListener listener);
	}

	public static synchronized void register(BillingListener listener) {
		listeners.add(listener);
	}

	public static synchronized void unregister(BillingListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The lock is held only while answers are queued. Delivery runs later on each handler, so a
	 * listener that unregisters after this loop still gets any answers already queued for it.
	 */
	private static synchronized void post(final Answer answer) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			final BillingListener listener = (BillingListener) it.next();
			listener.handler.post(() -> answer.deliverTo(listener));
		}
	}

	static void billingSupported(boolean supported) {
		post(listener -> listener.onBillingSupported(supported));
	}

	static void purchaseResponse(PurchaseProduct product, ResponseCode responseCode) {
		post(listener -> listener.onPurchaseResponse(product, responseCode));
	}

	static void restoreResponse(RestoreResponse response, ResponseCode responseCode) {
		post(listener -> listener.onRestoreResponse(response, responseCode));
	}

	static void purchaseStateChange(PurchaseState state, String itemId, int quantity, long purchaseTime) {
		post(listener -> listener.onPurchaseStateChange(state, itemId, quantity, purchaseTime, null));
	}
}
