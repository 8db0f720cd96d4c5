/*
 * Stand-in for the MobiKwik wallet SDK (a billing service that is not served): only the members the
 * app calls. It takes no payment: every transaction comes back unpaid.
 */
package com.mobikwik.sdk.lib;

import java.io.Serializable;

public class Transaction implements Serializable {
	final User user;
	public final String orderId;
	final String amount;

	private Transaction(User user, String orderId, String amount) {
		this.user = user;
		this.orderId = orderId;
		this.amount = amount;
	}

	public static class Factory {
		public static Transaction newTransaction(User user, String orderId, String amount) {
			return new Transaction(user, orderId, amount);
		}
	}
}
