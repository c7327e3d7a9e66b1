/*
 * Handles the same save request as the teller check action. For other requests it runs a fixed
 * chain of five statements instead of one. Each call takes a number from a class-wide counter and
 * appends it, prefixed with A1, as the last bound parameter of every statement in the chain. The
 * rows of the fourth and fifth statements go into two separate copies of the XML template, joined
 * by a fixed separator string.
 */
package com.welvitix.hbos.acct.teller.check;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckAction5 extends Action {
	/**
	 * Shared by all calls and only incremented inside the class lock below, so concurrent calls
	 * receive distinct values.
	 */
	static int _seq = 0;
	public String execute(HttpServletRequest request) {
		int seq;
		// The lock covers only the increment; afterwards the local copy is used, so the first call
		// gets 1 and the third gets 3.
		synchronized (CheckAction5.class) {
			seq = ++_seq;
		}
		String xml = "<?xml version='1.0' encoding='GBK'?>" +
				"<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		request.getParameter("type");
		BaseVO value = new BaseVO(request); 
		String resultxml = "";
		String resultxml2 = "";

		// The save path builds one parameter list per record element from its field texts (last
		// child value, or an empty string), adds the flagged session values, and runs the ID's
		// statement for each record.
		if ("acctRunCheck_save".equals(value.getID())) {
			Document doc = value.getDocument();
			NodeList nodes = doc.getElementsByTagName("record");
			if (nodes.getLength() <= 0)
				return xml.replaceAll("<error/>", "<error>没有需要修改的数据</error>");
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			Vector vt = new Vector();
			try {
				for (int i = 0; i < nodes.getLength(); i++) {
					NodeList record = nodes.item(i).getChildNodes();
					for (int j = 0; j < record.getLength(); j++) {
						Node root = record.item(j);
						NodeList children = root.getChildNodes();
						String text = null;
						for (int k = 0; k < children.getLength(); k++) {
							Node element = children.item(k);
							text = element.getNodeValue();
						}
						if (text != null) {
							vt.addElement(text);
						} else {
							vt.addElement("");
						}
					}
					if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
						vt.addElement(Preference.getEmpCode(value.getRequest()));
					}
					if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
						vt.addElement(Preference.getUnitCode(value.getRequest()));
						vt.addElement(Preference.getCopyCode(value.getRequest()));
					}
					if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
						vt.addElement(Preference.getAcctYear(value.getRequest()));
					}
					sf.init(SQLComplex.fetch(value.getID()), vt);
					vt.clear();
				}
				// The follow-up check statement runs only when the final update count is positive;
				// both outcomes commit.
				if (sf.getUpdateCount() > 0) {
					sf.init(SQLComplex.fetch("acctRunCheck_save_check"), null);
					conn.commit();
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
				} else {
					conn.commit();
					return xml.replaceAll("<error/>", "<error>操作失败</error>");
				}
			} catch (SQLException ex) {
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		} else {
			String[] paras = value.getAllValues();
			Vector vt = new Vector();
			for (int i = 0; i < paras.length; i++) {
				vt.addElement(paras[i]);
			}
			// The tag goes after the request values, so values a and b on the third call give the
			// list a, b, A13.
			vt.add("A1"+seq);
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try {
				sf = new SQLFetcher(conn);
				// Statements ID1 to ID3 run only for their effects, since each fetcher is replaced
				// before its rows are read. All five statements receive the same parameter list.
				sf.init(SQLComplex.fetch(value.getID() + "1"), vt);
				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch(value.getID() + "2"), vt);
				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch(value.getID() + "3"), vt);
				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch(value.getID() + "4"), vt);				
				// Only statement ID4's rows go into the first document.
				String[][] result = sf.getResultAsArray();
				resultxml = xml.replace("<tbody></tbody>", BaseRO.assemble(sf.getAllColumnName(), result));
				sf = new SQLFetcher(conn);
				sf.init(SQLComplex.fetch(value.getID() + "5"), vt);
				// The commit follows all five statements and comes before the fifth statement's
				// rows are read.
				conn.commit();
				String[][] result2 = sf.getResultAsArray();
				resultxml2 = xml.replace("<tbody></tbody>", BaseRO.assemble(sf.getAllColumnName(), result2));
				// Because the two documents are joined by a fixed separator string, the response
				// is not one XML document and must be split before parsing.
				return resultxml+"__=__3ff51ca139496acbb__=_SEP_"+resultxml2; 
			} catch (SQLException ex) {
				// An SQL error anywhere in the chain returns a single template carrying the
				// converted error, not the two-part form.
				return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
			} finally {
				ConnectionPool.release(conn);
			}
		}
	}
}
