/*
 * Finds the text node reading E-mail:, case-insensitively, and joins the trimmed text of the text
 * nodes after it. A lone &#64; node is turned back into @, which rebuilds an address split across
 * nodes. Collection stops at end of input, at a text node containing a colon, or at one containing
 * Gizmo in any case.
 */
package org.brarivia.lj.http;

import org.htmlparser.Node;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;

/**
 * Extractor for profile E-mail from livejournal web page.
 * Livejournal masks E-mail to make the lives of spammers harder.
 * 
 */
class LiveJournalProfileEmailExtractor implements Extractor<String> {
    public String extract(String pContent) throws ParserException  {
        final Lexer lexer = new Lexer(pContent);
        StringBuffer result = new StringBuffer();
        
        Node node;
        
        do {
        	node = lexer.nextNode(false);
        } while(node != null
              && (!(node instanceof TextNode)
            	   || !"E-mail:".equalsIgnoreCase(node.toPlainTextString())));
        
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
		        // Only a node that is exactly the entity is converted, so an entity inside longer
		        // text is appended unchanged.
		        if("&#64;".equals(content)) {
		        	content = "@";
		        }
		        result.append(content.trim());
	        }
        } while(true);
        
        return result.toString();
    }
}
