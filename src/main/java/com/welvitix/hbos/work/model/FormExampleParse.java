/*
 * Fills a form template with database values and returns the edited markup. The template is
 * wrapped in a root element and parsed with one shared DocumentBuilder. Span elements take values
 * from the first row of the main view's query by matching id to column name. Each table whose id
 * matches a grid view gets one new row per query row. All queries run through the caller's
 * SQLFetcher with the "work_table_work_example_fillForm" statement, and the DOM is then serialized
 * back to text without its declaration.
 */
package com.welvitix.hbos.work.model;

import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class FormExampleParse {

	/**
	 * Text of the last serialization failure; empty after construction and never cleared
	 * afterwards.
	 */
	private String message;
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	/**
	 * Shared by every instance and thread, which is why each parse call synchronizes on it.
	 */
	private static DocumentBuilder builder;

	static {
		try {
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	public FormExampleParse() {
		setMessage("");
	}

	/**
	 * xml模板解析
	 * 
	 * @param formXml
	 * @param viewArray
	 * @param viewWhere
	 * @param sf
	 * @return 填充数据后的表单xml
	 */
	public String formXmlParse(String formXml, String[][] viewArray, String viewWhere, SQLFetcher sf) throws SAXException, IOException,
			ParserConfigurationException, IllegalArgumentException, IllegalStateException, SQLException {
		// &nbsp; is an HTML entity that XML does not define, so leaving it in would make the parse
		// fail.
		formXml = formXml.replaceAll("&nbsp;", "");
		// The root wrapper lets a template with several top-level elements parse as one document;
		// the GBK declaration matches the bytes produced just below.
		formXml = "<?xml version=\"1.0\" encoding=\"GBK\"?><root>" + formXml + "</root>";

		String reFormXml = "";
		InputStream inputStream = new ByteArrayInputStream(formXml.getBytes("GBK"));
		Document doc;
		synchronized (builder) {
			doc = builder.parse(inputStream);
		}
		Element root = doc.getDocumentElement();
		NodeList spans = root.getElementsByTagName("span");
		String[] columnNameMain = null;
		String[][] dataMain = null;

		// Each viewArray row holds a kind in [0] ("0" for form fields, "1" for a table) and a view
		// code in [1]; only the first kind "0" row with a non-empty code is queried, and only when
		// the template has spans.
		if (null != spans && spans.getLength() > 0) {
			for (int v = 0; v < viewArray.length; v++) {
				if (viewArray[v][0].equals("0") && !viewArray[v][1].equals("")) {
					Vector vt = new Vector();
					vt.addElement("0");//非查询方式
					vt.addElement(viewArray[v][1]);//主表viewcode
					// Empty column list for the main view; the fourth parameter is the caller's
					// where clause.
					vt.addElement("");
					vt.addElement(viewWhere);

					sf.init(SQLComplex.fetch("work_table_work_example_fillForm"), vt);// 取出全部的列名
					columnNameMain = sf.getAllColumnName();
					dataMain = sf.getResultAsArray();

					break;
				}
			}

		}
		// Only the first result row fills the spans; a span id matches a column name ignoring case
		// and takes the value at that column index.
		if (null != columnNameMain && null != dataMain && columnNameMain.length > 0 && dataMain.length > 0) {
			for (int i = 0; i < spans.getLength(); i++) {
				Element e = (Element) spans.item(i);
				if (null != e.getAttribute("id") && !e.getAttribute("id").equals("")) {
					for (int c = 0; c < columnNameMain.length; c++) {
						if (e.getAttribute("id").equalsIgnoreCase(columnNameMain[c])) {
							Node firstNode = e.getFirstChild();
							// An empty value is written as a single space, so the span always gets
							// a text node with content.
							String fillValue = dataMain[0][c].equals("") ? " " : dataMain[0][c];
							if (firstNode instanceof Text) {
								Text textNode = (Text) firstNode;
								textNode.setNodeValue(fillValue);
							} else {
								// When the span has no children, firstNode is null and
								// insertBefore simply appends the text.
								e.insertBefore(doc.createTextNode(fillValue), firstNode);
							}

						}

					}
				}
			}
		}
		NodeList tables = root.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element e = (Element) tables.item(i);
			if (null != e.getAttribute("id") && !e.getAttribute("id").equals("")) {
				NodeList tds = e.getElementsByTagName("td");
				String queryName = "";
				for (int t = 0; t < tds.getLength(); t++) {
					Element td = (Element) tds.item(t);
					if (null != td.getAttribute("id") && !td.getAttribute("id").equals("")) {
						// Collects td ids, e.g. ids a and b give "a,b,", which is sent as "a,b"
						// after the last comma is cut.
						queryName += td.getAttribute("id") + ",";
					}
				}
				if (!queryName.equals("")) {//如果此TABLE下有要查询的列则先取出列名

					for (int v = 0; v < viewArray.length; v++) {//遍历所有的viewcode
						// Every kind "1" row whose code matches the table id ignoring case runs
						// its own query and appends its own rows.
						if (viewArray[v][0].equals("1") && e.getAttribute("id").equalsIgnoreCase(viewArray[v][1])) {
							Vector vt = new Vector();
							vt.addElement("1");//表格查询方式
							vt.addElement(viewArray[v][1]);
							vt.addElement(queryName.substring(0, queryName.length() - 1));
							vt.addElement(viewWhere);

							sf.init(SQLComplex.fetch("work_table_work_example_fillForm"), vt);
							dataMain = sf.getResultAsArray();

							if (null != dataMain && dataMain.length > 0) {
								for (int r = 0; r < dataMain.length; r++) {
									Element tr = doc.createElement("tr");
									// Each result row becomes a new tr after the table's existing
									// content, with one blue-styled td per cell in result column
									// order.
									for (int d = 0; d < dataMain[r].length; d++) {
										Element td = doc.createElement("td");
										td.setAttribute("style", "color:blue;");
										td.appendChild(doc.createTextNode(dataMain[r][d].equals("") ? " " : dataMain[r][d]));
										tr.appendChild(td);
									}
									e.appendChild(tr);
								}
							}
						}
					}
				}

			}
		}

		reFormXml = callWriteXmlString(doc, "GBK");

		if (null != reFormXml) {
			reFormXml = reFormXml.replace("<?xml version=\"1.0\" encoding=\"GBK\"?>", "");
		}
		return reFormXml;
	}

	/**
	 * 将文档序列化为字符串，失败时记录消息并返回null
	 * 
	 * @param doc
	 * @param encoding
	 * @return
	 */
	private String callWriteXmlString(Document doc, String encoding) {
		// A new Transformer is built per call; the ENCODING property names the encoding in the
		// written declaration, while the OutputStreamWriter and toString() use the platform
		// default charset.
		try {
			Source source = new DOMSource(doc);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputStreamWriter write = new OutputStreamWriter(outStream);
			Result result = new StreamResult(write);

			Transformer xformer;

			xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			xformer.transform(source, result);
			return outStream.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			setMessage(e.getMessage());
			return null;
		} catch (TransformerException e) {
			e.printStackTrace();
			setMessage(e.getMessage());
			return null;
		}

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
