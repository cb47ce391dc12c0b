/*
 * Checked exception for storage failures, with an optional underlying cause kept for chaining.
 */
package com.weldedor.nanovisor.analytics;

public class StoreException extends Exception {

	private static final long serialVersionUID = -5070122758634298118L;

	public StoreException(String msg) {
		super(msg);
	}

	public StoreException(String msg, Throwable reason) {
		super(msg, reason);
	}
}
