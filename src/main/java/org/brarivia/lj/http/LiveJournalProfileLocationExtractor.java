/*
 * Finds the text node reading Location:, case-insensitively, and joins the text nodes after it.
 * Each node is trimmed and then URL-decoded as UTF-8 before it is appended. Collection stops at
 * end of input, at a text node containing a colon, or at one containing Gizmo in any case. The
 * joined string is returned, and tags in between are ignored.
 */
package org.brarivia.lj.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.htmlparser.Node;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;

/**
 * Extractor for profile location from livejournal web page.
 * 
 */
class LiveJournalProfileLocationExtractor implements Extractor<String> {
    public String extract(String pContent) throws ParserException  {
        final Lexer lexer = new Lexer(pContent);
        StringBuffer result = new StringBuffer();
        
        Node node;
        
        do {
        	node = lexer.nextNode(false);
        } while(node != null
              && (!(node instanceof TextNode)
            	   || !"Location:".equalsIgnoreCase(node.toPlainTextString())));
        
        // A colon in any later text node ends the value, so a location containing a colon is cut
        // short there.
        do {
        	node = lexer.nextNode(false);
	        if(node == null || (node instanceof TextNode 
	        		&& (
	        			 	node.toPlainTextString().indexOf(":") != -1
	        				|| node.toPlainTextString().toUpperCase().indexOf("Gizmo".toUpperCase()) != -1))) {
	        	break;
	        }
	        
	        if(node instanceof TextNode) {
	        	String content = node.toPlainTextString();
		        // Trimming happens before decoding, so an encoded space at either end, such as
		        // %20, survives as a real space.
		        result.append(decodeText(content.trim()));
	        }
        } while(true);
        
        return result.toString();
    }
    
    /**
     * URLDecoder turns + into a space and %XX sequences into UTF-8 bytes, so New+York becomes New
     * York. A % followed by non-hex characters makes decode throw IllegalArgumentException, which
     * propagates out of extract.
     */
    private static String decodeText(String pText) {
		if (pText != null) {
			try {
				return URLDecoder.decode(pText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				new RuntimeException(e);
			}
		}
		
		return null;
	}
}
