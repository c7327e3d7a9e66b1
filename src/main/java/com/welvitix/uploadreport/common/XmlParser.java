/*
 * Parses one XML file into a DOM held by the instance and offers static lookups of direct child
 * elements and attributes. The constructor takes a file path, or falls back to a classpath
 * resource. On failure the document stays null, getRootElement returns null, and the helpers pass
 * that null through instead of throwing.
 */
package com.welvitix.uploadreport.common;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析XML文件，按名称查找子节点及属性值
 */
public class XmlParser {

	private static Logger log = Logger.getLogger(XmlParser.class);

	private Document doc = null;

	/**
	 * 解析指定路径的XML文件；解析失败时根节点为null
	 * @param strXmlPath 文件路径（或file:地址）；不是已有文件时按类路径下的资源名查找
	 */
	public XmlParser(String strXmlPath) {
		try {
			// An existing file is parsed by its path; otherwise the string is tried as a classpath
			// resource name and replaced by its URL when found, and if neither works the original
			// string goes to the parser as a URI.
			URL url = new File(strXmlPath).exists() ? null : XmlParser.class.getClassLoader().getResource(strXmlPath);
			if (url != null) {
				strXmlPath = url.toString();
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(strXmlPath);
		} catch (Exception e) {
			log.error("解析XML文件失败：" + strXmlPath, e);
		}
	}

	public Element getRootElement() {
		if (doc == null) {
			return null;
		}
		return doc.getDocumentElement();
	}

	/**
	 * 取指定名称的第一个子节点
	 * @return 没有时为null
	 */
	public static Element getChildElement(Element parent, String strTagName) {
		Element[] arrChild = getChildElements(parent, strTagName);
		// A null parent gives null and no match gives an empty array, and this method turns both
		// into null.
		if (arrChild == null || arrChild.length == 0) {
			return null;
		}
		return arrChild[0];
	}

	/**
	 * 取所有子节点
	 * @return parent为null时为null
	 */
	public static Element[] getChildElements(Element parent) {
		return getChildElements(parent, null);
	}

	/**
	 * 取指定名称的所有子节点（只取直接子节点）
	 * @param strTagName 为null时取所有子节点
	 * @return parent为null时为null；没有匹配的子节点时为空数组
	 */
	public static Element[] getChildElements(Element parent, String strTagName) {
		if (parent == null) {
			return null;
		}
		List<Element> listChild = new ArrayList<Element>();
		NodeList listNode = parent.getChildNodes();
		for (int i = 0; i < listNode.getLength(); i++) {
			Node node = listNode.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (strTagName == null || strTagName.equals(node.getNodeName()))) {
				listChild.add((Element) node);
			}
		}
		return listChild.toArray(new Element[listChild.size()]);
	}

	/**
	 * 取节点的属性值
	 * @return 节点为null或没有该属性时为null
	 */
	public static String getElementAttrValueByAttrName(Element element, String strAttrName) {
		// getAttribute alone cannot tell a missing attribute from an empty one, so hasAttribute
		// decides the null result.
		if (element == null || !element.hasAttribute(strAttrName)) {
			return null;
		}
		return element.getAttribute(strAttrName);
	}
}
