package org.brarivia.lj.http;

/**
 * Command for processing action from Livejournal and returning result.
 *
 */
public interface ProcessCommand<R, A> {
	/**
	 * Throws any Exception, so callers must catch or declare it.
	 */
	R execute(A pArguments, int timeout) throws Exception;
}
