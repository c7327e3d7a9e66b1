package com.welvitix.core.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML text helpers: escaping, writing a DOM out, XSL transforms of strings and element walks.
 */
public class XmlUtils {

    /**
     * Escapes the five XML special characters; null gives "".
     */
    public static String xmlEscape(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the document as XML text without an XML declaration, so the text can be embedded or
     * parsed again from a string.
     */
    public static String documentToString(Document doc) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Transforms the XML text with the XSL stylesheet text and returns the output text.
     */
    public static String transformXmlByXslString(String xml, String xsl) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter sw = new StringWriter();
        t.transform(new StreamSource(new StringReader(xml)), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * Visits elem and, depth first, every element below it. The next sibling is taken before a
     * child is visited, so a visitor may remove the element it is given.
     */
    public static void visitElement(Element elem, IElementVisitor visitor) {
        visitElement(elem, visitor, 0);
    }

    private static void visitElement(Element elem, IElementVisitor visitor, int level) {
        if (!visitor.visit(elem, level)) return;
        Node child = elem.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                visitElement((Element) child, visitor, level + 1);
            }
            child = next;
        }
    }
}
