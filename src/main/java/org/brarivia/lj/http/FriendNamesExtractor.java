/*
 * Pulls a list of names out of page text with a regular expression. A flag chooses one of two
 * patterns, and capture group 1 is passed to RegExMultipleValuesExtractor.
 */
package org.brarivia.lj.http;

import org.htmlparser.util.ParserException;

/**
 * Extractor for extracting friend/friendof/whatched-by names from livejournal web page. 
 * 
 */
class FriendNamesExtractor implements
		Extractor<String[]> {
	
	/**
	 * A less-than sign and a space, then group 1: one or more characters other than capital P.
	 */
	private static final String PATTERN_WATHED_BY = "<\\ ([^P]+)";
	
	/**
	 * Same prefix, but group 1 ends before the next less-than sign.
	 */
	private static final String PATTERN_FRIENDOF = "<\\ ([^<]+)";
  
	private final String pattern;

	public FriendNamesExtractor(boolean isCummunity) {
		if(isCummunity) {    			
			pattern = PATTERN_WATHED_BY;
		} else {
			pattern = PATTERN_FRIENDOF;
		}    		
	}
    
    public String[] extract(String pContent) throws ParserException  {
		return new RegExMultipleValuesExtractor(pattern, 1)
			.extract(pContent);
    }
}
