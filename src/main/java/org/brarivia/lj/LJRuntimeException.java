/*
 * Unchecked base exception for this package, built from a message, or from a message and a cause.
 */
package org.brarivia.lj;

public class LJRuntimeException extends RuntimeException {
	public LJRuntimeException(String msg) {
		super(msg);
	}

	public LJRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
