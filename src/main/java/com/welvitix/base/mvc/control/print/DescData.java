/*
 * Reads an XML print description (a maintitle element, a subtitle, colgroup column widths and
 * thead header rows) and renders it as two GBK-declared XML texts: a column description and a
 * formatted table wrapped in CDATA. Parsing is lazy: either public getter runs parse once, and
 * both read the table, dataTr and title fields it fills. parse matches widths to cells by
 * position. It throws SysException when the count of col widths differs from the count of cells in
 * the table's data row.
 */
package com.welvitix.base.mvc.control.print;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.print.html.Table;
import com.welvitix.base.mvc.control.print.html.Td;
import com.welvitix.base.mvc.control.print.html.Tr;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DescData {
	private static Logger LOG = Logger.getLogger(DescData.class);

	private String xmlData = null;
	private Table table = null;
	private Tr dataTr = null;

	private String titleTagName = null;
	private String title = null;
	private String subTitle = null;

	/**
	 * Set by parse so that later getter calls reuse the already built table instead of parsing
	 * again.
	 */
	private boolean hasParse = false;

	public DescData(String xmlData) {
		this.xmlData = xmlData;
	}

	private void parse() {
		List cols = new ArrayList(10);
		table = new Table();
		Document descDoc = XMLUtil.toXMLDoc(xmlData);
		// The root is the document's first child node, and only its direct element children are
		// examined below.
		Node root = descDoc.getFirstChild();
		NodeList children = root.getChildNodes();

		for (int j = 0; j < children.getLength(); j++) {
			Node element = children.item(j);
			if (element.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tagName = element.getNodeName();
			if (tagName == null) {
				continue;
			}
			// A prefix match, so any element whose name starts with "maintitle" is used, and the
			// last one wins. An empty title element gives an empty title.
			if (tagName.startsWith("maintitle")) {
				// The trimmed tag name is kept so getFormateFileContent can write the title back
				// under the same element name.
				this.titleTagName = tagName.trim();
				Node mtNode = element.getFirstChild();
				// For a text child this is the title text; an element with no child at all gives
				// an empty string.
				this.title = (mtNode == null ? "" : mtNode.getNodeValue());
			} else if ("subtitle".equalsIgnoreCase(tagName)) {
				Node stNode = element.getFirstChild();
				this.subTitle = (stNode == null ? "" : stNode.getNodeValue());
			} else if ("colgroup".equalsIgnoreCase(tagName)) {
				NodeList colList = element.getChildNodes();
				for (int k = 0; k < colList.getLength(); k++) {
					Node col = colList.item(k);
					if (col.getNodeType() != Node.ELEMENT_NODE
							|| !"col".equalsIgnoreCase(col.getNodeName())) {
						continue;
					}
					NamedNodeMap nnm = col.getAttributes();
					// A col without a style attribute adds no width. That can make the width count
					// differ from the data cell count, which fails the check after the loop.
					for (int m = 0; m < nnm.getLength(); m++) {
						Node atr = nnm.item(m);
						if ("style".equalsIgnoreCase(atr.getNodeName())) {
							String value = atr.getNodeValue();
							cols
									.add(new Integer(getWidth(value)));
							break;
						}
					}
				}
			} else if ("thead".equalsIgnoreCase(tagName)) {
				NodeList trList = element.getChildNodes();
				for (int k = 0; k < trList.getLength(); k++) {
					Node tr = trList.item(k);
					if (tr.getNodeType() != Node.ELEMENT_NODE
							|| !"tr".equalsIgnoreCase(tr.getNodeName())) {
						continue;
					}
					Tr trObj = new Tr();
					NodeList tdList = tr.getChildNodes();
					for (int m = 0; m < tdList.getLength(); m++) {
						Node th = tdList.item(m);
						if (th.getNodeType() != Node.ELEMENT_NODE
								|| !"th".equalsIgnoreCase(th.getNodeName())) {
							continue;
						}
						Node thNode = th.getFirstChild();
						if (thNode == null) {
							// A th with no child node adds no cell, so every later th in that row
							// moves one position left.
							continue;
						}
						String text = thNode.getNodeValue();
						int rowSpan = 1;
						int colSpan = 1;
						String style = null;

						NamedNodeMap nnm = th.getAttributes();
						for (int n = 0; n < nnm.getLength(); n++) {
							Node atr = nnm.item(n);
							String name = atr.getNodeName();
							String value = atr.getNodeValue();
							if ("style".equalsIgnoreCase(name)) {
								style = value;
							} else if ("rowspan".equalsIgnoreCase(name)) {
								try {
									// An unparsable rowspan or colspan leaves the default of 1.
									rowSpan = Integer.parseInt(value);
								} catch (NumberFormatException ex) {
								}
							} else if ("colspan".equalsIgnoreCase(name)) {
								try {
									colSpan = Integer.parseInt(value);
								} catch (NumberFormatException ex) {
								}
							}
						}
						Td tdObj = new Td(text, rowSpan, colSpan, style);
						trObj.add(tdObj);
					}
					table.add(trObj);
				}
			}
		}
		this.hasParse = true;
		// The cells of the row that Table.getDataTr returns receive the widths, so their count
		// must equal the number of col widths collected above.
		this.dataTr = table.getDataTr();
		if (cols.size() != this.dataTr.getTdCount()) {
			LOG
					.error("列宽定义个数（colgroup元素中所包含col元素个数）与数据列个数（thead元素中所包含在最后一行显示的th个数）不一致");
			throw new SysException("错误的预览配置信息");
		}
		for (int i = 0; i < this.dataTr.getTdCount(); i++) {
			// Widths go by position: the i-th col width goes to the i-th cell of the data row.
			Integer width = (Integer) cols.get(i);
			Td td = this.dataTr.getTd(i);
			td.setWidth(width);
		}
	}

	public String getDescFileContent() {
		if (!this.hasParse) {
			parse();
		}
		StringBuffer buf = new StringBuffer(500);
		buf.append("<?xml version='1.0' encoding='GBK'?>\r\n");
		buf.append("<root>\r\n");
		buf.append("<cols>\r\n");
		// Each data cell writes one line of its own description text, in column order.
		for (int i = 0; i < this.dataTr.getTdCount(); i++) {
			Td td = this.dataTr.getTd(i);
			buf.append(td.toDescString()).append("\r\n");
		}
		buf.append("</cols>\r\n");
		buf.append("</root>\r\n");
		return buf.toString();
	}

	public String getFormateFileContent() {
		if (!this.hasParse) {
			parse();
		}
		StringBuffer buf = new StringBuffer(600);
		buf.append("<?xml version='1.0' encoding='GBK'?>\r\n");
		// The inner document, including its own XML declaration, travels as character data inside
		// the outer data element.
		buf.append("<data><![CDATA[\r\n");
		buf.append("<?xml version='1.0' encoding='GBK'?>\r\n");
		// When no maintitle element was seen, titleTagName and title are null, and StringBuffer
		// appends each as the text null.
		buf.append("<root><").append(this.titleTagName).append(">").append(this.title)
				.append("</").append(this.titleTagName).append(">\r\n");
		buf.append("<subtitle>").append((this.subTitle == null ? "" : this.subTitle)).append(
				"</subtitle>\r\n");
		buf.append("<TABLE border='1'>\r\n");
		buf.append("<tbody>\r\n");
		// Every parsed header row is written, not just the data row, each cell through
		// toFormateString.
		for (int i = 0; i < this.table.getRowCount(); i++) {
			Tr tr = this.table.getTr(i);
			buf.append("<tr>\r\n");
			for (int j = 0; j < tr.getTdCount(); j++) {
				Td td = tr.getTd(j);
				buf.append(td.toFormateString()).append("\r\n");
			}
			buf.append("</tr>\r\n");
		}
		buf.append("</tbody>\r\n");
		buf.append("</TABLE></root>\r\n");
		buf.append("]]></data>\r\n");
		return buf.toString();
	}

	/**
	 * Takes the text between "width:" and the first "mm" after it and parses it as an int.
	 * Example: "width:300mm" gives 300. "width: 30mm" gives " 30", which parseInt rejects, so the
	 * result is 100. A null style, or one missing either marker, also gives 100.
	 */
	private static int getWidth(String style) {
		int defaultWidth = 100;
		if (style == null) {
			return defaultWidth;
		}
		int bIdx = style.indexOf("width:");
		if (bIdx == -1) {
			return defaultWidth;
		}
		int eIdx = style.indexOf("mm", bIdx);
		if (eIdx == -1) {
			return defaultWidth;
		}

		String width = style.substring(bIdx + "width:".length(), eIdx);
		try {
			return Integer.parseInt(width);
		} catch (NumberFormatException ex) {
		}
		return defaultWidth;
	}

	/**
	 * Builds both outputs from a sample that has four col widths and two header rows, and prints
	 * them to standard output.
	 */
	public static void main(String[] args) {
		String xml = "<?xml version='1.0' encoding='GBK' ?><root>" +
				"\t<colgroup>" +
				"\t\t<col style='width:400mm'/>" +
				"\t\t<col style='width:300mm'/>" +
				"\t\t<col style='width:200mm'/>" +
				"\t\t<col style='width:100mm'/>" +
				"\t</colgroup>" +
				"\t<thead>" +
				"\t\t<tr noWrap='true' class='mainHead'>" +
				"\t\t\t<th noWrap='true' colspan='2' style='vertical-align:middle' rowspan='1'>11</th>" +
				"\t\t\t<th noWrap='true' colspan='1' style='vertical-align:middle' rowspan='2'>12</th>" +
				"\t\t\t<th noWrap='true' colspan='1' style='vertical-align:middle' rowspan='1'>13</th>" +
				"\t\t</tr>" +
				"\t\t<tr noWrap='true' class='mainHead'>" +
				"\t\t\t<th noWrap='true' colspan='1' style='vertical-align:middle' rowspan='1'>21</th>" +
				"\t\t\t<th noWrap='true' colspan='1' style='vertical-align:middle' rowspan='1'>22</th>" +
				"\t\t\t<th noWrap='true' colspan='1' style='vertical-align:middle' rowspan='1'>23</th>" +
				"\t\t</tr>" +
				"\t</thead>" +
				"</root>";
		DescData desc = new DescData(xml);
		System.out.println(desc.getDescFileContent());

		System.out.println(desc.getFormateFileContent());

	}
}
