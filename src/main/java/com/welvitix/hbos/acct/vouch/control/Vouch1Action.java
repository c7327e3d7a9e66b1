/*
 * Handles voucher requests by the ID carried in a BaseVO. Several IDs are handled here: the code
 * reads the XML document sent with the request, binds values into named SQL statements taken from
 * SQLComplex, and runs them through one SQLFetcher on a pooled connection. It then commits and
 * answers with a fixed XML skeleton whose msg, error or tbody placeholders are filled in. Any
 * other ID may have its first "Save" rewritten to "Insert" and then goes to BaseRO.exec. Every
 * branch that takes a connection hands it back to ConnectionPool before it returns.
 */
package com.welvitix.hbos.acct.vouch.control;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.acct.vouch.model.VouchBO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Action that picks a branch by comparing the request ID against fixed strings; the first match
 * wins, and unmatched IDs fall through to BaseRO.exec.
 */
public class Vouch1Action extends Action {

	@Override
	public String execute(HttpServletRequest request) {

		// Wraps the request so its ID, parameters, posted document and session employee can be
		// read through one object.
		BaseVO value = new BaseVO(request);
		
		if ("acctVouchInsert".equals(value.getID())) {

			// Response skeleton: later steps swap the literal placeholders <msg/>, <error/> or
			// <tbody></tbody> for content, so those tags must stay spelled exactly like this.
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";
			Document doc = value.getDocument();

			NodeList nodes = doc.getElementsByTagName("root");

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			// This return comes before the try block, so the connection taken above must be
			// released here by hand; the finally clause does not cover it.
			if (nodes.getLength() < 1) {
				ConnectionPool.release(conn);
				return xml.replaceAll("<error/>", "<error>数据格式不正确</error>");
			}
			NodeList root = nodes;
			NamedNodeMap attrs = root.item(0).getAttributes();
			String vouch_date = null;
			String vouch_bill_num = null;
			// Scans every attribute of the first root element; an attribute that is absent leaves
			// its variable null, and null is what gets bound.
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				if (attr.getNodeName().trim().equals("vouch_date"))
					vouch_date = attr.getNodeValue();
				if (attr.getNodeName().trim().equals("vouch_bill_num"))
					vouch_bill_num = attr.getNodeValue();
			}
			// The vector's order is the order the values reach the main insert statement: date,
			// bill number, then the logged-in employee code.
			vt.addElement(vouch_date);
			vt.addElement(vouch_bill_num);
			vt.addElement(Preference.getEmpCode(value.getRequest()));

			try {
				sf.init(SQLComplex.fetch("acctVouchInsert_main"), vt);
				String[][] result = sf.getResultAsArray();
				// The main insert must return exactly one row: column 0 keys the detail rows and
				// column 1 is sent back to the caller.
				if (result == null || result.length != 1)
					return xml.replaceAll("<error/>", "<error>凭证主记录添加不成功</error>");

				// Puts the fetcher's column names over a one-cell row holding result[0][1] and
				// places the assembled markup in tbody.
				xml = xml.replaceAll("<tbody></tbody>", BaseRO.assemble(sf.getAllColumnName(),
						new String[][] { { result[0][1] } }));

				nodes = doc.getElementsByTagName("record");
				if (nodes.getLength() <= 0)
					return xml.replaceAll("<error/>", "<error>没有需要添加的数据</error>");

				// Each record element becomes one detail insert whose first parameter is the main
				// key; the vector is cleared after each statement so parameters never carry over.
				vt.clear();
				for (int i = 0; i < nodes.getLength(); i++) {
					vt.addElement(result[0][0]);

					NodeList record = nodes.item(i).getChildNodes();
					// Every child node of a record gives one parameter in document order, so
					// whitespace text between elements also adds an empty string. For example,
					// <record><a>1</a><b/></record> binds [key, "1", ""].
					for (int j = 0; j < record.getLength(); j++) {
						Node root1 = record.item(j);
						NodeList children = root1.getChildNodes();
						String text = null;
						// Only the last child's value is kept; an element whose last child is
						// itself an element, or that has no children, yields null and is bound as
						// "".
						for (int k = 0; k < children.getLength(); k++) {
							Node element = children.item(k);
							text = element.getNodeValue();
						}
						if (text != null)
							vt.addElement(text);
						else
							vt.addElement("");
					}
					sf.init(SQLComplex.fetch("acctVouchInsert_detail"), vt);
					vt.clear();
				}
				// Commit happens only after all detail inserts have run; the update count is read
				// afterwards, so it reflects the last statement sf ran.
				conn.commit();

				if (sf.getUpdateCount() > 0)
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");

				return xml.replaceAll("<error/>", "<error>操作失败</error>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchPrint".equals(value.getID())) {
			// Printing builds its view through VouchBO and does not touch a connection here.
			VouchBO vb = new VouchBO();
			return vb.getViewXml(value);
		} else if ("acctVouchSave_chargeAgainst".equals(value.getID())) {
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";
			// Charge-against takes the voucher id from the request parameters, not from a posted
			// document, plus the current employee code.
			Vector vt = new Vector();
			vt.addElement(value.get("vouch_id"));
			vt.addElement(Preference.getEmpCode(value.getRequest()));

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);

			try {
				sf.init(SQLComplex.fetch("acctVouchSave_chargeAgainst"), vt);
				conn.commit();

				if (sf.getUpdateCount() > 0)
					return xml.replaceAll("<msg/>", "<msg>冲销成功</msg>");

				return xml.replaceAll("<error/>", "<error>冲销失败</error>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchTemplateSave".equals(value.getID())) {
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";
			Document doc = value.getDocument();

			NodeList nodes = doc.getElementsByTagName("root");

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			if (nodes.getLength() < 1) {
				ConnectionPool.release(conn);
				return xml.replaceAll("<error/>", "<error>数据格式不正确</error>");
			}
			NodeList root = nodes;
			// Template header attributes are template_year, template_name and cover; unlike a
			// voucher insert, no employee code is bound.
			NamedNodeMap attrs = root.item(0).getAttributes();
			String template_year = null;
			String template_name = null;
			String cover = null;
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				if (attr.getNodeName().trim().equals("template_year"))
					template_year = attr.getNodeValue();
				if (attr.getNodeName().trim().equals("template_name"))
					template_name = attr.getNodeValue();
				if (attr.getNodeName().trim().equals("cover"))
					cover = attr.getNodeValue();
			}
			vt.addElement(template_year);
			vt.addElement(template_name);
			vt.addElement(cover);

			try {
				// The main template statement runs before the record check, so with no record
				// elements it has already executed but is never committed here.
				sf.init(SQLComplex.fetch("acctVouchTemplateSave_main"), vt);

				nodes = doc.getElementsByTagName("record");
				if (nodes.getLength() <= 0)
					return xml.replaceAll("<error/>", "<error>没有需要添加的数据</error>");

				vt.clear();
				String[][] result = sf.getResultAsArray();
				if (result == null || result.length != 1)
					return xml.replaceAll("<error/>", "<error>凭证主记录添加不成功</error>");

				nodes = doc.getElementsByTagName("record");
				if (nodes.getLength() <= 0)
					return xml.replaceAll("<error/>", "<error>没有需要添加的数据</error>");

				for (int i = 0; i < nodes.getLength(); i++) {
					// Detail rows are keyed by column 0 of the main template result, the same way
					// as in voucher insert.
					vt.addElement(result[0][0]);

					NodeList record = nodes.item(i).getChildNodes();
					for (int j = 0; j < record.getLength(); j++) {
						Node root1 = record.item(j);
						NodeList children = root1.getChildNodes();
						String text = null;
						for (int k = 0; k < children.getLength(); k++) {
							Node element = children.item(k);
							text = element.getNodeValue();
						}
						if (text != null)
							vt.addElement(text);
						else
							vt.addElement("");
					}
					sf.init(SQLComplex.fetch("acctVouchTemplateSave_detail"), vt);
					vt.clear();
				}
				conn.commit();

				if (sf.getUpdateCount() > 0)
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");

				return xml.replaceAll("<error/>", "<error>操作失败</error>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchSave_load".equals(value.getID())) {
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			// The vector holding only vouch_id is reused unchanged by the detail query below, so
			// both statements take the same single parameter.
			vt.addElement(value.get("vouch_id"));

			try {
				sf.init(SQLComplex.fetch("acctVouchSave_load"), vt);
				String[][] result = sf.getResultAsArray();
				if (result == null || result.length != 1)
					return xml.replaceAll("<error/>", "<error>凭证主记录载入不成功</error>");

				// Copies the eight columns of the single header row into root attributes;
				// String.valueOf turns a null cell into the text "null", and escapeXml keeps
				// quotes from ending the single-quoted attribute.
				xml = xml.replace("<root>", "<root vouch_no='"
						+ escapeXml(String.valueOf(result[0][0])) + "' vouch_date='" + escapeXml(String.valueOf(result[0][1]))
						+ "' vouch_bill_num='" + escapeXml(String.valueOf(result[0][2])) + "' maker='"
						+ escapeXml(String.valueOf(result[0][3])) + "' emp_check='" + escapeXml(String.valueOf(result[0][4]))
						+ "' emp_charge='" + escapeXml(String.valueOf(result[0][5])) + "' is_check='"
						+ escapeXml(String.valueOf(result[0][6])) + "' emp_sign='" + escapeXml(String.valueOf(result[0][7])) + "'>");

				sf.init(SQLComplex.fetch("acctVouchSave_load_detail"), vt);
				result = sf.getResultAsArray();
				// For each detail row, column 4's old value is bound first and the new key second
				// in the statement that copies its auxiliary rows.
				for (int i = 0; i < result.length; i++) {
					vt.clear();
					vt.addElement(result[i][4]);
					// Pads the row index to five digits: for i = 7, "00007" gives "00007"; for i =
					// 12, "000012" is cut to "00012". From i = 100000 the digits wrap around.
					result[i][4] = "0000" + i;
					result[i][4] = result[i][4].substring(result[i][4].length() - 5);
					Calendar calendar = Calendar.getInstance();
					// The new key is the current time in milliseconds, then characters 2 to 11 of
					// the random number's text, then the five padded digits, so rows loaded in one
					// call differ at least by their suffix.
					result[i][4] = String.valueOf(calendar.getTimeInMillis())
							+ String.valueOf(Math.random()).substring(2, 12)
							+ result[i][4];
					vt.addElement(result[i][4]);
					sf.init(SQLComplex.fetch("acctVouchSave_load_detail_asst"),
							vt);
				}
				conn.commit();
				// Rows sent back carry the newly generated keys in column 4, matching the
				// auxiliary rows just written under them.
				return xml.replace("<tbody></tbody>", BaseRO
						.assemble(result));
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchMake_load".equals(value.getID())) {
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			vt.addElement(value.get("vouch_id"));

			try {
				sf.init(SQLComplex.fetch("acctVouchMake_load"), vt);
				String[][] result = sf.getResultAsArray();
				if (result == null || result.length != 1)
					return xml.replaceAll("<error/>", "<error>凭证主记录载入不成功</error>");

				xml = xml.replace("<root>", "<root vouch_no='"
						+ escapeXml(String.valueOf(result[0][0])) + "' vouch_date='" + escapeXml(String.valueOf(result[0][1]))
						+ "' vouch_bill_num='" + escapeXml(String.valueOf(result[0][2])) + "' maker='"
						+ escapeXml(String.valueOf(result[0][3])) + "' emp_check='" + escapeXml(String.valueOf(result[0][4]))
						+ "' emp_charge='" + escapeXml(String.valueOf(result[0][5])) + "' is_check='"
						+ escapeXml(String.valueOf(result[0][6])) + "' emp_sign='" + escapeXml(String.valueOf(result[0][7])) + "'>");

				// Same flow as the save-load branch but with the make statements; the header must
				// again be exactly one row.
				sf.init(SQLComplex.fetch("acctVouchMake_load_detail"), vt);

				result = sf.getResultAsArray();
				for (int i = 0; i < result.length; i++) {
					vt.clear();
					vt.addElement(result[i][4]);
					result[i][4] = "0000" + i;
					result[i][4] = result[i][4].substring(result[i][4].length() - 5);
					Calendar calendar = Calendar.getInstance();
					result[i][4] = String.valueOf(calendar.getTimeInMillis())
							+ String.valueOf(Math.random()).substring(2, 12)
							+ result[i][4];
					vt.addElement(result[i][4]);
					sf.init(SQLComplex.fetch("acctVouchMake_load_detail_asst"),
							vt);
				}
				conn.commit();
				return xml.replace("<tbody></tbody>", BaseRO.assemble(result));
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchSave".equals(value.getID())) {
			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";
			Document doc = value.getDocument();

			NodeList nodes = doc.getElementsByTagName("root");
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			if (nodes.getLength() < 1) {
				ConnectionPool.release(conn);
				return xml.replaceAll("<error/>", "<error>数据格式不正确</error>");
			}

			NodeList root = nodes;
			NamedNodeMap attrs = root.item(0).getAttributes();
			String vouch_id = null;
			String vouch_bill_num = null;
			String vouch_date = null;
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				// In this branch the voucher id comes from the posted root element, and the detail
				// rows are keyed by that id instead of by a generated key.
				if (attr.getNodeName().trim().equals("vouch_id"))
					vouch_id = attr.getNodeValue();
				if (attr.getNodeName().trim().equals("vouch_bill_num"))
					vouch_bill_num = attr.getNodeValue();
				if (attr.getNodeName().trim().equals("vouch_date"))
					vouch_date = attr.getNodeValue();

			}
			vt.addElement(vouch_id);
			vt.addElement(vouch_bill_num);
			vt.addElement(vouch_date);
			vt.addElement(Preference.getEmpCode(value.getRequest()));

			try {
				// The main save binds id, bill number, date and employee code in that order; its
				// result is not read.
				sf.init(SQLComplex.fetch("acctVouchSave_main"), vt);

				nodes = doc.getElementsByTagName("record");
				if (nodes.getLength() <= 0)
					return xml.replaceAll("<error/>", "<error>没有需要添加的数据</error>");

				vt.clear();
				for (int i = 0; i < nodes.getLength(); i++) {
					// Each detail row starts with the posted vouch_id; a missing attribute binds
					// null here.
					vt.addElement(vouch_id);
					NodeList record = nodes.item(i).getChildNodes();
					for (int j = 0; j < record.getLength(); j++) {
						Node root1 = record.item(j);
						NodeList children = root1.getChildNodes();
						String text = null;
						for (int k = 0; k < children.getLength(); k++) {
							Node element = children.item(k);
							text = element.getNodeValue();
						}

						if (text != null)
							vt.addElement(text);
						else
							vt.addElement("");
					}
					sf.init(SQLComplex.fetch("acctVouchSave_detail"), vt);
					vt.clear();
				}
				conn.commit();
				if (sf.getUpdateCount() > 0)
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				return xml.replaceAll("<error/>", "<error>操作失败</error>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if ("acctVouchInsert_cashSave".equals(value.getID())
				|| "acctVouchInsert_bankSave".equals(value.getID())
				|| "acctVouchInsert_auditSave".equals(value.getID())
				|| "acctVouchInsert_currSave".equals(value.getID())
				|| "acctVouchInsert_cashbankSave".equals(value.getID())
				|| "acctVouchSave_cashSave".equals(value.getID())
				|| "acctVouchSave_bankSave".equals(value.getID())
				|| "acctVouchSave_auditSave".equals(value.getID())
				|| "acctVouchSave_currSave".equals(value.getID())
				|| "acctVouchSave_cashbankSave".equals(value.getID())) {
			// Save IDs are mapped to the Insert statement names: "acctVouchSave_cashSave" becomes
			// "acctVouchInsert_cashSave", because replaceFirst changes only the first "Save".
			if (value.getID().indexOf("Save_") != -1)
				value.setID(value.getID().replaceFirst("Save", "Insert"));

			String xml = "<?xml version='1.0' encoding='GBK'?>"
					+ "<root><msg/><error/>"
					+ "<record><total/></record>"
					+ "<activeHead/><thead/><tbody></tbody></root>";
			Document doc = value.getDocument();

			NodeList nodes = doc.getElementsByTagName("root");

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			if (nodes.getLength() < 1) {
				ConnectionPool.release(conn);
				return xml.replaceAll("<error/>", "<error>数据格式不正确</error>");
			}

			try {
				nodes = doc.getElementsByTagName("record");
				if (nodes.getLength() <= 0)
					return xml.replaceAll("<error/>", "<error>没有需要添加的数据</error>");

				// define_id comes straight from the request parameter; when it is missing or
				// blank, a key is made from the time, random digits and the fixed suffix "00001".
				String define_id = request.getParameter("define_id");

				Calendar calendar = Calendar.getInstance();
				if (define_id == null || "".equals(define_id.trim()))
					define_id = String.valueOf(calendar.getTimeInMillis())
							+ String.valueOf(Math.random()).substring(2, 12)
							+ "00001";

				// Sends the define_id back in tbody so the caller learns a generated key;
				// escapeXml covers a value the caller supplied.
				xml = xml.replace("<tbody></tbody>", "<tbody><tr><td>"
						+ escapeXml(define_id) + "</td></tr></tbody>");
				vt.addElement(define_id);
				// Deletes existing rows under define_id through the ID with "Del" appended before
				// inserting, so a resave replaces the rows rather than adding to them.
				sf.init(SQLComplex.fetch(value.getID() + "Del"), vt);
				vt.clear();

				for (int i = 0; i < nodes.getLength(); i++) {
					vt.addElement(define_id);

					NodeList record = nodes.item(i).getChildNodes();
					for (int j = 0; j < record.getLength(); j++) {
						Node root = record.item(j);
						NodeList children = root.getChildNodes();
						String text = null;
						for (int k = 0; k < children.getLength(); k++) {
							Node element = children.item(k);
							text = element.getNodeValue();
						}
						if (text != null)
							vt.addElement(text);
						else
							vt.addElement("");
					}
					// Each record is inserted with the statement named by the rewritten ID itself,
					// with define_id as its first parameter.
					sf.init(SQLComplex.fetch(value.getID()), vt);
					vt.clear();
				}
				conn.commit();
				if (sf.getUpdateCount() > 0)
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				return xml.replaceAll("<error/>", "<error>操作失败</error>");
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else if (value.getID().indexOf("Save_") != -1
				&& !"acctVouchSave_turnPage".equals(value.getID()))
			value.setID(value.getID().replaceFirst("Save", "Insert"));

		return BaseRO.exec(value);
	}

	/**
	 * Replaces the five XML special characters with entities, for example "a<b" becomes "a&lt;b";
	 * escaping the apostrophe matters because the root attributes are single-quoted. The input
	 * must not be null, since s.length() is called first.
	 */
	private static String escapeXml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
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

}
