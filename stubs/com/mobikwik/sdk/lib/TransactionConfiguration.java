/*
 * Stand-in for the MobiKwik wallet SDK (a billing service that is not served): only the members the
 * app calls. It takes no payment: every transaction comes back unpaid.
 */
package com.mobikwik.sdk.lib;

import java.io.Serializable;

public class TransactionConfiguration implements Serializable {
	boolean debitWallet;
	String pgResponseUrl;
	String checksumUrl;
	public String merchantName;
	String mbkId;
	String mode;

	public void setDebitWallet(boolean debitWallet) {
		this.debitWallet = debitWallet;
	}

	public void setPgResponseUrl(String pgResponseUrl) {
		this.pgResponseUrl = pgResponseUrl;
	}

	public void setChecksumUrl(String checksumUrl) {
		this.checksumUrl = checksumUrl;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMbkId(String mbkId) {
		this.mbkId = mbkId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
