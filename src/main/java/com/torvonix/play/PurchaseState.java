package com.torvonix.play;

/**
 * State of an item the store reports as owned.
 */
public enum PurchaseState {
	PURCHASED
}
