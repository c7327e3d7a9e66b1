/*
 * Parses an XML string into a DOM Document with Xerces, with external entities and external DTD
 * loading switched off; a SAX parse error is logged and rethrown as IllegalArgumentException.
 */
package com.welvitix.base.mvc.control.print;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {
	private static Logger LOG = Logger.getLogger(XMLUtil.class);

	/**
	 * 将Xml数据的字符串转化为Xml文档对象
	 * 
	 * @param xml
	 * @return
	 */
	public static Document toXMLDoc(String xml) {
		// Each call builds its own parser, so the features set below apply only to this parse.
		DOMParser parser = new DOMParser();
		try {
			// external entities and DTDs are never resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			LOG.error("SAX错误", e);
			throw new IllegalArgumentException("Malformed XML", e);
		} catch (IOException e) {
			// An IOException is only logged, and execution still reaches the return below.
			LOG.error("IO错误", e);
		}

		return parser.getDocument();
	}

	public static void trans(Document doc){
		
	}
	
}
