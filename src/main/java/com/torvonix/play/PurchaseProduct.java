package com.torvonix.play;

/**
 * The item a purchase request was about.
 */
public class PurchaseProduct {
	public final String productId;

	public PurchaseProduct(String productId) {
		this.productId = productId;
	}
}
