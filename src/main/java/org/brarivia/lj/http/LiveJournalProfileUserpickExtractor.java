/*
 * Returns the src of the first img tag whose src contains the livejournal userpic URL, compared
 * case-insensitively, or an empty string when there is none. It looks for no label and scans from
 * the start of the content.
 */
package org.brarivia.lj.http;

import org.htmlparser.Node;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.ParserException;

/**
 * Extractor for profile userpick from livejournal web page.
 * 
 */
class LiveJournalProfileUserpickExtractor implements Extractor<String> {
    public String extract(String pContent) throws ParserException  {
        final Lexer lexer = new Lexer(pContent);
        StringBuffer result = new StringBuffer();
        
        Node node;
        
        do {
        	node = lexer.nextNode(false);
        	 // The loop ends at the first matching img tag or at end of input. At end of input
        	 // node is null, the instanceof check below fails and result stays empty.
        	 if(node == null || node instanceof TagNode 
         		        		&& "img".equalsIgnoreCase(((TagNode)node).getTagName())
         		            	   && ((TagNode)node).getAttribute("src") != null
         		            	   && ((TagNode)node).getAttribute("src").toUpperCase().indexOf("http://www.livejournal.com/userpic/".toUpperCase()) != -1) {
         	        	break;
         	        }
        } while(node != null);
        
        if(node instanceof TagNode) {
        	result.append(((TagNode)node).getAttribute("src"));
        }
        
        return result.toString();
    }
}
