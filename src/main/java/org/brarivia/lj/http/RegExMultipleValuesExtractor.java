/*
 * Collects, in order, every string produced by an RETokenizer built over the content with the
 * stored pattern and group number. It returns them as an array, which is empty when the tokenizer
 * yields nothing.
 */
package org.brarivia.lj.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.htmlparser.util.ParserException;

/**
 * Extractor for extracting data via regular expressions.
 * 
 *  @see java.util.regex.Pattern
 */
class RegExMultipleValuesExtractor implements Extractor<String[]> {

	private String patternString;

	private int groupNumber;

	/**
	 * Stores the pattern string and group number as given. Neither is validated here.
	 */
	public RegExMultipleValuesExtractor(String pPatternString, int pGroupNumber) {
		super();
		patternString = pPatternString;
		groupNumber = pGroupNumber;
	}
	
	public String[] extract(String pContent) throws ParserException {
		// A new tokenizer is built on each call, so the same instance can be reused across pages
		// with no leftover state.
		final Iterator<String> retokenizer = new RETokenizer(pContent, patternString, false, groupNumber);
		List<String> names = new ArrayList<String>();
		
        while (retokenizer.hasNext()) {
            names.add(retokenizer.next());
        }
        
        return names.toArray(new String[names.size()]);
	}	
}
