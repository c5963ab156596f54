package com.facebook;

/** Stand-in for the Facebook SDK's error: a sign-in or dialog that did not succeed. */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
