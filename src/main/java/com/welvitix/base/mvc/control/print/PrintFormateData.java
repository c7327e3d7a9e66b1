/*
 * Turns an XML string holding a maintitle element, a subtitle and a table of header cells into two
 * outputs. The first is the unchanged XML wrapped in CDATA under a GBK declaration. The second is
 * an XSLT stylesheet that renders /root/tbody/tr rows of a data document under the parsed headers.
 * getXSLTFileContent calls getTable first, because getTable also fills the title fields that the
 * top section writes afterwards. Each header cell's fIdx attribute becomes the td position that
 * the stylesheet copies for its column.
 */
package com.welvitix.base.mvc.control.print;

import com.welvitix.base.mvc.control.print.col.ColDefine;
import com.welvitix.base.mvc.control.print.html.Table;
import com.welvitix.base.mvc.control.print.html.Td;
import com.welvitix.base.mvc.control.print.html.Tr;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrintFormateData {
	private static Logger LOG = Logger.getLogger(PrintFormateData.class);

	private String xmlData = null;

	private String titleTagName = null;
	private String title = null;
	private String subTitle = null;

	public PrintFormateData(String xmlData) {
		this.xmlData = xmlData;
	}

	/**
	 * Wraps the raw input without parsing it; null input gives an empty CDATA body, and the buffer
	 * capacity is the input length plus 100.
	 */
	public String getFormateFileContent() {
		StringBuffer buf = new StringBuffer((this.xmlData == null ? 0
				: this.xmlData.length()) + 100);
		buf.append("<?xml version='1.0' encoding='GBK'?>\r\n");
		buf.append("<data><![CDATA[<?xml version='1.0' encoding='GBK'?>\r\n")
				.append(this.xmlData == null ? "" : this.xmlData).append("\r\n]]></data>");
		return buf.toString();
	}

	public String getXSLTFileContent(ColDefine define) {
		// getTable parses the XML again on every call and resets titleTagName, title and subTitle
		// before topHtml reads them below.
		Table table = getTable();
		LOG.debug(table);

		StringBuffer buf = new StringBuffer(1500);
		buf.append("<?xml version='1.0' encoding='GBK'?>\r\n");
		buf.append("<xsl:stylesheet version='1.0' ")
				.append("xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\r\n");
		// An empty NaN string makes format-number print nothing instead of NaN for non-numeric
		// values.
		buf.append("<xsl:decimal-format NaN=''/>\r\n");
		buf.append("<xsl:template match='/'>\r\n").append("<root>\r\n");

		StringBuffer colgroupHtml = new StringBuffer(200);
		StringBuffer theadHtml = new StringBuffer(500);
		StringBuffer tbodyHtml = new StringBuffer(200);
		StringBuffer topHtml = new StringBuffer(200);
		StringBuffer bottomHtml = new StringBuffer(200);

		colgroupHtml.append("<colgroup>\r\n");
		tbodyHtml.append("<tbody>");
		tbodyHtml.append("<xsl:for-each select='/root/tbody/tr'><tr>\r\n");

		Tr dataTr = table.getDataTr();
		int tdCount = dataTr.getTdCount();
		// With a single data column, each row copies just that column's td by its fIdx, with no
		// summary-title handling.
		if (tdCount == 1) {
			Td td = dataTr.getTd(0);
			colgroupHtml.append(td.toXSLTColString()).append("\r\n");
			tbodyHtml.append("<xsl:copy-of select='td[").append(td.getIdx()).append(
					"]'/>\r\n");
		} else {
			// sumTitle comes from the current row's SumTitle attribute, and curColCount is the
			// number of td children that row has.
			tbodyHtml.append("<xsl:variable name='sumTitle' ");
			tbodyHtml.append("select='@SumTitle'/>\r\n");

			tbodyHtml.append("<xsl:variable name='curColCount' ");
			tbodyHtml.append("select='count(td)'/>\r\n");

			for (int i = 0; i < tdCount; i++) {
				Td td = dataTr.getTd(i);
				colgroupHtml.append(td.toXSLTColString()).append("\r\n");
				if (i > 0) {
					tbodyHtml.append("<xsl:copy-of select='td[").append(td.getIdx())
							.append("]'/>\r\n");
				} else {
					// The first column opens two choose blocks. The second block's otherwise stays
					// open, so the copies for columns 1 to tdCount-1 land inside it.
					tbodyHtml.append("<xsl:choose>\r\n");
					tbodyHtml
							.append("<xsl:when test='$sumTitle != \"\"'>")
							.append("<td style='font:bold'><xsl:value-of select='$sumTitle'/></td></xsl:when>\r\n");

					tbodyHtml.append("<xsl:otherwise><xsl:copy-of select='td[").append(
							td.getIdx()).append("]'/></xsl:otherwise>\r\n");
					tbodyHtml.append("</xsl:choose>\r\n");
					tbodyHtml.append("<xsl:choose>\r\n");
					tbodyHtml.append("<xsl:when test='$sumTitle != \"\" ").append(
							"and $curColCount &lt; ").append(tdCount);
					tbodyHtml.append("'>")
							.append(
									"<td style='text-align:right;font:bold;'><xsl:attribute name='colspan'>")
							.append("<xsl:value-of select='").append(tdCount - 1).append(
									"'/></xsl:attribute><xsl:value-of select='td[1]'/></td></xsl:when>\r\n");

					tbodyHtml.append("<xsl:otherwise>\r\n");
				}
			}
			// Closes the otherwise and choose that were left open when i was 0.
			tbodyHtml.append("</xsl:otherwise>\r\n");
			tbodyHtml.append("</xsl:choose>\r\n");
		}
		colgroupHtml.append("</colgroup>\r\n");
		tbodyHtml.append("</tr></xsl:for-each></tbody>\r\n");

		theadHtml.append("<thead>\r\n");
		// Each row of the array becomes one header tr, and every cell renders through
		// toXSLTTHString.
		Td[][] cell = table.getTHArray();
		for (int i = 0; i < cell.length; i++) {
			Td[] tr = cell[i];
			theadHtml.append("<tr noWrap='true' class='mainHead'>\r\n");
			for (int j = 0; j < tr.length; j++) {
				Td td = tr[j];
				theadHtml.append(td.toXSLTTHString()).append("\r\n");
			}
			theadHtml.append("</tr>\r\n");
		}
		theadHtml.append("</thead>\r\n");

		topHtml.append("<top>\r\n");
		// titleTagName and title are whatever getTable last read, and they are written as literal
		// output of the template.
		topHtml.append("<").append(this.titleTagName).append(">").append(this.title)
				.append("</").append(this.titleTagName).append(">\r\n");
		topHtml.append("<subtitle>").append((this.subTitle == null ? "" : this.subTitle))
				.append("</subtitle>\r\n");
		// Every tr under /root/top of the data document is copied after the title and subtitle.
		topHtml.append(
				"<xsl:for-each select='/root/top/tr'><xsl:copy-of select='.'/></xsl:for-each>\r\n")
				.append("</top>\r\n");

		bottomHtml.append("<xsl:copy-of select='/root/bottom'/>\r\n");

		// The sections are appended in a fixed order, colgroup, thead, tbody, top, bottom,
		// whatever order they were built in.
		buf.append(colgroupHtml);
		buf.append(theadHtml);
		buf.append(tbodyHtml);
		buf.append(topHtml);
		buf.append(bottomHtml);

		buf.append("</root></xsl:template></xsl:stylesheet>");
		return buf.toString();
	}

	/**
	 * Builds the header table from the table element. Its first element child is taken as tbody,
	 * so whitespace before tbody is skipped. A td without a child node gets an empty title.
	 */
	private Table getTable() {
		Table table = new Table();
		Document formateDoc = XMLUtil.toXMLDoc(xmlData);
		Node root = formateDoc.getFirstChild();
		NodeList nodes = root.getChildNodes();
		for (int l = 0; l < nodes.getLength(); l++) {
			Node node = nodes.item(l);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			if (name == null) {
				continue;
			}
			if (name.startsWith("maintitle")) {
				this.titleTagName = name.trim();
				Node mtNode = node.getFirstChild();
				this.title = (mtNode == null ? "" : mtNode.getNodeValue());
			} else if ("subtitle".equalsIgnoreCase(name)) {
				Node stNode = node.getFirstChild();
				// A subtitle element with no child leaves subTitle null, and the XSLT writer
				// prints that as an empty subtitle.
				this.subTitle = (stNode == null ? null : stNode.getNodeValue());
			} else if ("table".equalsIgnoreCase(name)) {
				Node tbodyNode = node.getFirstChild();
				// Skips leading whitespace or other non-element nodes, stopping at the first
				// element or at the last sibling.
				while (tbodyNode.getNodeType() != Node.ELEMENT_NODE
						&& tbodyNode.getNextSibling() != null) {
					tbodyNode = tbodyNode.getNextSibling();
				}
				NodeList trs = tbodyNode.getChildNodes();
				for (int i = 0; i < trs.getLength(); i++) {
					Node trNode = trs.item(i);
					if (trNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					NodeList tds = trNode.getChildNodes();
					Tr tr = new Tr();
					for (int j = 0; j < tds.getLength(); j++) {
						Node tdNode = tds.item(j);
						if (tdNode.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						Node titleNode = tdNode.getFirstChild();
						String title = (titleNode == null ? "" : titleNode.getNodeValue());
						// fIdx, rowspan, colspan and width keep these defaults when the attribute
						// is absent or not a valid integer.
						int idx = 0;
						int rowSpan = 1;
						int colSpan = 1;
						int width = 100;
						String style = null;
						NamedNodeMap nnm = tdNode.getAttributes();
						for (int k = 0; k < nnm.getLength(); k++) {
							Node att = nnm.item(k);
							String nn = att.getNodeName();
							String nv = att.getNodeValue();
							if ("rowspan".equalsIgnoreCase(nn)) {
								try {
									rowSpan = Integer.parseInt(nv);
								} catch (NumberFormatException ex) {
								}
							} else if ("colspan".equalsIgnoreCase(nn)) {
								try {
									colSpan = Integer.parseInt(nv);
								} catch (NumberFormatException ex) {
								}
							} else if ("fIdx".equalsIgnoreCase(nn)) {
								if (nv == null || nv.length() == 0) {
									// An empty fIdx skips only this attribute, leaving idx at 0.
									continue;
								}
								try {
									idx = Integer.parseInt(nv);
								} catch (NumberFormatException ex) {
								}
							} else if ("width".equalsIgnoreCase(nn)) {
								try {
									width = Integer.parseInt(nv);
								} catch (NumberFormatException ex) {
								}
							} else if ("style".equalsIgnoreCase(nn)) {
								style = nv;
							}
						}
						// Unlike DescData, a td without text is still added here, with an empty
						// title, so the cell positions match the source.
						Td td = new Td(title, rowSpan, colSpan, style);
						td.setIdx(idx);
						td.setWidth(width);
						tr.add(td);
					}
					table.add(tr);
				}
			}
		}
		return table;
	}
}
