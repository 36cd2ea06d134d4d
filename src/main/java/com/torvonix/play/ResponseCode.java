package com.torvonix.play;

/**
 * The store's answer to a request: RESULT_OK, or RESULT_USER_CANCELED when a purchase went unpaid.
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED
}
