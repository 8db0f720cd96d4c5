/*
 * Stand-in for the MobiKwik wallet SDK (a billing service that is not served): only the members the
 * app calls. It takes no payment: every transaction comes back unpaid.
 */
package com.mobikwik.sdk.lib;

import java.io.Serializable;

public class MKTransactionResponse implements Serializable {
	public String statusCode;
	public String statusMessage;
}
