/*
 * Customizes Apache XML-RPC type handling in two directions. BaseArgument request objects are
 * serialized with MapSerializer. Every response element named int is read by a lenient parser in
 * place of the default one. That parser yields an Integer when the trimmed text is numeric and
 * keeps the trimmed String otherwise, so one malformed int value does not abort parsing of the
 * whole response.
 */
package org.brarivia.lj;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.AtomicParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.MapSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.brarivia.lj.xmlrpc.arguments.BaseArgument;
import org.xml.sax.SAXException;

/**
 * This special TypeFactory is required for patching incorrectly serialized responses from the server.
 * 
 */
class LJTypeFactory extends TypeFactoryImpl {
	
    public LJTypeFactory(XmlRpcController pController) {
        super(pController);
    }
	
	public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException {
		if(pObject instanceof BaseArgument) {
			return new MapSerializer(this, pConfig);
		} else {
			return super.getSerializer(pConfig, pObject);
		}
	}
	
	/**
	 * Matches on the local element name only and ignores pURI, so any element named int takes the
	 * fallback path.
	 */
	public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext, String pURI, String pLocalName) {
		if("int".equals(pLocalName)) {
			return new IntFallBackParser();
		} else {
			return super.getParser(pConfig, pContext, pURI, pLocalName);
		}
	}

	public class IntFallBackParser extends AtomicParser {
		protected void setResult(String pValue) throws SAXException {
			try {
				// For example, " 42 " gives Integer 42, while "abc" throws NumberFormatException
				// and is kept as the String "abc".
				super.setResult(new Integer(pValue.trim()));
			} catch(NumberFormatException e) {
				super.setResult((Object) pValue.trim()); //pass simple string
			}
		}
	}
}
