package com.dalmevio.async.loaders;

/**
 * A transport failure that a screen does not report to the user by itself.
 */
public class HiddenException extends Exception {

	private static final long serialVersionUID = 1L;

	public HiddenException(Exception cause) {
		// cause must not be null; its message becomes this exception's message.
		super(cause.getMessage(), cause);
	}
}
