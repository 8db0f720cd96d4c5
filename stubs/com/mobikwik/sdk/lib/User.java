/*
 * Stand-in for the MobiKwik wallet SDK (a billing service that is not served): only the members the
 * app calls. It takes no payment: every transaction comes back unpaid.
 */
package com.mobikwik.sdk.lib;

import java.io.Serializable;

public class User implements Serializable {
	final String email;
	final String mobile;

	public User(String email, String mobile) {
		this.email = email;
		this.mobile = mobile;
	}
}
