package org.brarivia.lj.http;

import org.htmlparser.util.ParserException;

/** 
 * Interface for extract data from web page.
 *
 * @param <E> type of extracted data
 */
interface Extractor<E> {
	/**
	 * @param pContent inner content of node to pass to parser
	 */
	E extract(String pContent) throws ParserException;
}
