/*
 * Unchecked timeout exception in the LJRuntimeException family, with one constructor that wraps a
 * java.util.concurrent TimeoutException.
 */
package org.brarivia.lj;

import java.util.concurrent.TimeoutException;

public class LJTimeoutException extends LJRuntimeException {
	public LJTimeoutException(String msg) {
		super(msg);
	}

	public LJTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Uses the cause's toString as the message, so both the class name and the text show up.
	 */
	public LJTimeoutException(TimeoutException cause) {
		super(cause.toString(), cause);
	}
}
