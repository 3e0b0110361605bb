/*
 * Scans HTML tokens for a text node that reads exactly Birthdate: in any case. It then parses the
 * next text node as a yyyy-MM-dd date through LJHelpers.parseDate. It returns null when no text
 * node follows the label or when the date does not parse.
 */
package org.brarivia.lj.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.htmlparser.Node;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;
import org.brarivia.lj.LJHelpers;

/**
 * Extractor for extracting birthdate from livejournal web page.
 * 
 */
class LiveJournalProfileBirthdateExtractor implements Extractor<Date> {
	
	private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd");
    
    public Date extract(String pContent) throws ParserException  {
    	Date result = null;
    	
        final Lexer lexer = new Lexer(pContent);
        
        Node node;
        
        // The whole plain text must equal the label, so a node reading "Birthdate: " with a
        // trailing space is not matched.
        do {
        	node = lexer.nextNode(false);
        } while(node != null
              && (!(node instanceof TextNode)
            	   || !"Birthdate:".equalsIgnoreCase(node.toPlainTextString())));
        
        // Tag nodes after the label are skipped. Only the first text node after it is tried, even
        // one holding only whitespace.
        do {
        	node = lexer.nextNode(false);
	        if(node == null) {
	        	return result;
	        }
        } while(!(node instanceof TextNode));

    	try {
            // A ParseException leaves result at null, which is then returned.
            result = LJHelpers.parseDate(node.toPlainTextString(), DATEFORMAT);
		} catch (ParseException e) {
			//unparsable dates are ignored
		}
        
        return result;
    }
}
