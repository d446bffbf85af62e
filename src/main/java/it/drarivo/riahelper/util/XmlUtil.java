/*
 * Builds and reads W3C DOM trees. One DocumentBuilderFactory is created on first use, with
 * external entities, external DTD loading, XInclude and entity expansion turned off, and each call
 * gets a new builder from it. The other helpers add an element with optional text or read a named
 * child's text as a string, boolean or int, with a fallback.
 */
package it.drarivo.riahelper.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {	
	
	private static DocumentBuilderFactory documentBuilderFactory = null;
	
	public XmlUtil() {
		
	}
	
	public static DocumentBuilder getDocumentBuilder() {
		
    	if (documentBuilderFactory == null) {
    		
    		documentBuilderFactory = DocumentBuilderFactory.newInstance();    		
    		
    		// Keep external entities and DTDs out of parsed documents
    		try {
    			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		}
    		catch (ParserConfigurationException e) {
    			// If a feature is not supported, the remaining setFeature calls in the block are
    			// skipped, but XInclude and entity expansion below are still turned off.
    			e.printStackTrace();
    		}
    		documentBuilderFactory.setXIncludeAware(false);
    		documentBuilderFactory.setExpandEntityReferences(false);
    	}
	    
		DocumentBuilder ret = null;
		
		try {
			
			ret = documentBuilderFactory.newDocumentBuilder();			
		}
		catch (ParserConfigurationException e) {
			
			e.printStackTrace();
			// Callers get null here; createDocument passes that on as a null document.
			ret = null;
		}
		
		return(ret);
	}
	
	public static Document createDocument() {
		
		DocumentBuilder builder = getDocumentBuilder();
		if (builder != null) {
			
			return(builder.newDocument());
		}
		
		return(null);
	}
	
	public static Element appendElement(Document document, Node parent, String nodeType, String nodeValue) {
		
		Element e = document.createElement(nodeType);
		
		// A null value leaves the element empty, while an empty string adds an empty text node.
		if (nodeValue != null) {
			
			e.appendChild(document.createTextNode(nodeValue));
		}
		
		parent.appendChild(e);
		
		return(e);
	}

	public static String getChildText(Node node, String childName, String defaultValue) {
		
		Node childNode = getChild(node, childName);
		
		if (childNode != null) {
			
			return(getText(childNode));
		}
		
		return(defaultValue);
	}

	public static boolean getChildBoolean(Node node, String childName, boolean defaultValue) {
		
		Node childNode = getChild(node, childName);
		
		if (childNode != null) {
			
			String text = getText(childNode);
			// The default decides which word counts: with true, only "false" in any case gives
			// false, and with false, only "true" gives true, so empty or unknown text keeps the
			// default.
			if (defaultValue) {
				
				if (text.equalsIgnoreCase("false")) 
					return(false);
				else
					return(true);
			}
			else {
				
				if (text.equalsIgnoreCase("true")) 
					return(true);
				else
					return(false);					
			}
		}
		
		return(defaultValue);
	}

	public static int getChildInt(Node node, String childName, int defaultValue) {
		
		Node childNode = getChild(node, childName);
		
		if (childNode != null) {
			
			String text = getText(childNode);
			try {
				// parseInt does not trim, so " 5" or empty text falls back to the default.
				return(Integer.parseInt(text));
			}
			catch (Exception ex) {	
			}
		}
		
		return(defaultValue);
	}
	
	public static Node getChild(Node node, String childName) {
		
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++) {
			
			Node childNode = children.item(i);
			
			// Only direct children are searched, and the first match in document order wins.
			if (childNode.getNodeName().equals(childName)) {
				
				return(childNode);
			}
		}
		
		return(null);
	}
	
	public static String getText(Node node) {
		
		NodeList textNodes = node.getChildNodes();
		
		for (int i = 0; i < textNodes.getLength(); i++) {
			
			Node textNode = textNodes.item(i);

			// Only nodes named #text match, so CDATA is skipped; text broken up by a child element
			// yields only its first run.
			if (textNode.getNodeName().equals("#text")) {

				return(textNode.getNodeValue());					
			}
		}
		
		return("");
	}	
}
