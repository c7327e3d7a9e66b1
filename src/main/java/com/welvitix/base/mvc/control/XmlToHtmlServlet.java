/*
 * Renders XML to HTML with an XSL stylesheet that arrives in the same request body. init
 * configures one shared document builder and transformer factory. service splits the body at the
 * last delimiter, parses the XML part into a DOM, compiles the XSL part and streams the
 * transformation result to the response. A parse, compile or transform failure sends the exception
 * message instead.
 */
package com.welvitix.base.mvc.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlToHtmlServlet
    extends HttpServlet {

  public static String XSL_FILE_DATA = "xslData";
  public static String XML_DATA_NAME = "xmlData";
  DocumentBuilder domBuilder;
  TransformerFactory tFactory;

  /**
   * Turns on secure processing for the transformer factory and refuses DOCTYPE declarations in
   * parsed XML; a factory that rejects a feature keeps the settings made so far. If creating the
   * builder throws, domBuilder stays null.
   */
  public void init() {
    tFactory = TransformerFactory.newInstance();
    try {
      tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    }
    catch (TransformerConfigurationException e) {}
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (ParserConfigurationException e) {}
    try {
      domBuilder = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e) {}

  }

  public void service(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {

    String xslData = "";
    String xmlData = "";
    try {
      BufferedReader in = request.getReader();
      String line = "";
      StringBuffer strXML = new StringBuffer("");
      // Lines are joined without separators, so line breaks in the body are dropped.
      while ( (line = in.readLine()) != null) {
        strXML.append(line);
      }
      // 请求体格式: xsl数据 + 分隔符 + xml数据
      int idx = strXML.lastIndexOf("|^-^|^-^|^-^|");
      // Splitting at the last occurrence lets the XSL part contain the delimiter. Example:
      // "S|^-^|^-^|^-^|junk<root>..." gives xsl "S" and xml "<?xml version='1.0'?><root>...".
      // Anything before <root, such as the original declaration, is discarded.
      xslData = strXML.substring(0,idx);
      xmlData = strXML.substring(idx+"|^-^|^-^|^-^|".length());
      xmlData = "<?xml version='1.0'?>" +  xmlData.substring(xmlData.indexOf("<root"));
    }
    catch (Exception ex) {
      // A missing delimiter or <root makes substring throw; the parse below then works on whatever
      // was assigned before the exception and reports its own error.
      System.out.println(ex);
    }
    Document document = null;
    Reader in = new StringReader(xmlData);
    Reader inxsl = new StringReader(xslData);
    try {
      document = domBuilder.parse(new InputSource(in));
    }
    catch (SAXException e1) {
      response.getWriter().write(e1.getMessage());
      return;
    }
    catch (IOException e1) {
      response.getWriter().write(e1.getMessage());
      return;
    }
    // The stylesheet is compiled for every request, so each call can bring a different XSL.
    StreamSource stylesource = new StreamSource(inxsl);
    Transformer transformer = null;
    try {
      transformer = tFactory.newTransformer(stylesource);
    }
    catch (TransformerConfigurationException e1) {
      response.getWriter().write(e1.getMessage());
      return;
    }
    DOMSource source = new DOMSource(document);
    StreamResult result = new StreamResult(response.getOutputStream());
    try {
      transformer.transform(source, result);
    }
    catch (TransformerException e2) {
      response.getWriter().write(e2.getMessage());
      return;
    }
  }

}
