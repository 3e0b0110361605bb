/*
 * Finds the text node reading Website:, case-insensitively, and returns the href of the first a
 * tag after it that has one. It returns an empty string if no such tag follows.
 */
package org.brarivia.lj.http;

import org.htmlparser.Node;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.ParserException;

/**
 * Extractor for profile website from livejournal web page.
 * 
 */
class LiveJournalProfileWebsiteExtractor implements Extractor<String> {
    public String extract(String pContent) throws ParserException  {
        final Lexer lexer = new Lexer(pContent);
        StringBuffer result = new StringBuffer();
        
        Node node;
        
        do {
        	node = lexer.nextNode(false);
        } while(node != null
              && (!(node instanceof TextNode)
            	   || !"Website:".equalsIgnoreCase(node.toPlainTextString())));
        
        do {
        	node = lexer.nextNode(false);
	        // Text and other tags between the label and the link are skipped, so the link need not
	        // come right after the label. An a tag without an href is passed over.
	        if(node == null || node instanceof TagNode 
	        		&& "a".equalsIgnoreCase(((TagNode)node).getTagName())
	            	   && ((TagNode)node).getAttribute("href") != null) {
	        	break;
	        }
        } while(node != null);
        
        // When input ran out, node is null here and the empty result is returned.
        if(node instanceof TagNode) {
        	result.append(((TagNode)node).getAttribute("href"));
        }
        
        return result.toString();
    }
}
