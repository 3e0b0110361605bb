/*
 * Unchecked exception that can carry whatever partial result a failed operation produced, attached
 * after construction through setPartialResult.
 */
package org.brarivia.lj;

public class LJPartialResultsRuntimeException extends LJRuntimeException {
	
	/** Partial results of operation that failed. */
	Object partialResult;
	
	public LJPartialResultsRuntimeException(String msg) {
		super(msg);
	}
	
	public LJPartialResultsRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns null unless setPartialResult was called, and the value is untyped, so callers must
	 * cast it.
	 */
	public Object getPartialResult() {
		return partialResult;
	}

	public void setPartialResult(Object partialResult) {
		this.partialResult = partialResult;
	}
}
