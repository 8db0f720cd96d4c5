/*
 * Stand-in for the MobiKwik wallet SDK (a billing service that is not served): only the members the
 * app calls. It takes no payment: every transaction comes back unpaid.
 */
package com.mobikwik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mobikwik.sdk.lib.MKTransactionResponse;
import com.mobikwik.sdk.lib.Transaction;
import com.mobikwik.sdk.lib.TransactionConfiguration;

public class MobikwikSDK extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TransactionConfiguration config = (TransactionConfiguration) getIntent().getSerializableExtra("MK_EXT_TXN_CONFIG");
		Transaction transaction = (Transaction) getIntent().getSerializableExtra("MK_EXT_TXN");
		MKTransactionResponse response = new MKTransactionResponse();
		response.statusCode = "1";
		response.statusMessage = "Wallet payment for order " + (transaction == null ? "" : transaction.orderId)
				+ " was not made" + (config == null ? "" : " to " + config.merchantName);
		setResult(RESULT_CANCELED, new Intent().putExtra("MK_EXT_TXN_RESP", response));
		finish();
	}
}
