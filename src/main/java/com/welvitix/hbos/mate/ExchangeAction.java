/*
 * Imports material asset data using SQL configured per sheet in WEB-INF/hbos/mate/importmate.xml.
 * The request id selects the operation: listing the sheets, checking the source data as an XML
 * preview, importing with count verification, or deleting. Every operation except listing first
 * uses getInfoByCode(Values[1]) to fetch the sheet's count, import, delete and check statements.
 * It also fetches the accounting month's date bounds for Values[0] and the current employee id.
 * Every reply is an XML string carrying either msg or error.
 */
package com.welvitix.hbos.mate;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.hbos.budg.SysPara;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeAction extends Action {
	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		String sId = vo.getID();
		if ("mateAssinfoOuter_select".equals(sId)) {
			return getInterchange();
		} else {
			String[] Values = vo.getAllValues();
			String[] info = null;
			String[] day = null;
			String emp_id = "";

			try {
				// info holds, in order, count_sql, import_sql, delete_sql and check_sql. day[0]
				// and day[1] are the month's bounds from SysPara. Any failure here ends the
				// request with a data import error.
				info = getInfoByCode(Values[1]);
				day = SysPara.acctMonthBetweenDay(request, Values[0]);
				emp_id = SysPara.getEmp_id(request);
			} catch (Exception e) {
				return "<root><error>数据导入错误:" + e.getMessage() + "</error></root>";
			}

			if ("mateAssinfoOuter_check".equals(sId)) {
				String temp = "";
				Connection conn = null;
				try {
					String sql = info[3];
					conn = ConnectionPool.get();
					String year_month = Values[0];
					Vector vt = new Vector();
					// Date.valueOf needs yyyy-mm-dd text. The check binds start date, end date,
					// year-month and employee id.
					vt.addElement(Date.valueOf(day[0]));
					vt.addElement(Date.valueOf(day[1]));
					vt.addElement(year_month);
					vt.addElement(SysPara.getEmp_id(request));
					SQLFetcher sf = new SQLFetcher(conn);
					sf.setBuildXml(true);
					sf.init(info[3], vt);
					conn.commit();
					sf.getResultAsArray();
					temp = sf.getBuildedXmlString();
					// Backslashes and dollar signs are escaped because replaceFirst reads its
					// replacement as a pattern. Fetched text "a$b" becomes "a\$b", which is
					// inserted back as "a$b".
					temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");

					return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>"
							.replaceFirst("<tbody></tbody>", temp);
				} catch (SQLException ex) {
					int errorCode = ex.getErrorCode();
					// The driver error codes listed here each map to the user message written
					// beside them, and any other code reports the raw SQL message.
					switch (errorCode) {
					case -3010:
						return "<root><error>字段名不对，请检查Access数据库文件！</error></root>";
					case -1905:
						return "<root><error>请清除Access数据库文件的密码！</error></root>";
					case -1305:
						return "<root><error>表名不对，请检查Access数据库文件！</error></root>";
					case -1028:
						return "<root><error>文件格式不对，请选择Access数据库文件！</error></root>";
					default:
						return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
					}
				} catch (AppException ex) {
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					ConnectionPool.release(conn);
				}
				// Reached when the check fails with a non-SQL exception. The caller then gets an
				// empty reply.
				return "";
			}
			
			else if ("mateAssinfoOuter_import".equals(sId)) {
				// Values[2] equal to "1" clears existing data first, and Values[3] equal to "1"
				// keeps a partial import.
				boolean clean = "1".equals(Values[2]);
				boolean force = "1".equals(Values[3]);
				Connection conn = null;
				try {
					conn = ConnectionPool.get();
					int count2;
					// One five-value parameter vector, with Values[4] last, is shared by the
					// delete, import and count statements.
					Vector vt = new Vector();
					vt.addElement(Date.valueOf(day[0]));
					vt.addElement(Date.valueOf(day[1]));
					vt.addElement(Values[0]);
					vt.addElement(SysPara.getEmp_id(request));
					vt.addElement(Values[4]);
					SQLFetcher sf = new SQLFetcher(conn);
					// 清空已有数据
					if (clean) {
						// The delete runs on the same connection, before the import and before any
						// commit.
						sf.init(info[2], vt);
					}
					// 导入Access数据库文件内容
					sf.init(info[1], vt);
					int count1 = sf.getUpdateCount();
					// 检查数据正确性
					sf.init(info[0], vt);
					String[][] temp = sf.getResultAsArray();
					// If count_sql returns no rows, or "-1" in the first cell, verification is
					// skipped and the import is committed.
					if (temp == null || "-1".equals(temp[0][0])) {
						conn.commit();
						return "<root><msg>数据导入成功!</msg></root>";
					}
					count2 = Integer.parseInt(temp[0][0]);
					// Compares the rows the import wrote with the expected count. With 100 and 100
					// it commits. With 100 and 98 a forced import commits and reports both numbers
					// as an error, while an unforced one rolls back.
					if (count1 == count2) {
						conn.commit();
						return "<root><msg>数据导入成功!</msg></root>";
					}
					if (force) {
						// 强制导入
						conn.commit();
						throw new AppException("存在非法数据，已导入记录：" + count1 + "条, 应导入记录:" + count2 + "条");
					} else {
						conn.rollback();
						throw new AppException("数据导入不成功, 存在非法数据");
					}
				} catch (SQLException ex) {
					return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
				} catch (AppException e) {
					return "<root><error>数据导入错误:" + e.getMessage() + "</error></root>";
				} catch (Exception e) {
					return "<root><error>数据导入错误:" + e.getMessage() + "</error></root>";
				} finally {
					ConnectionPool.release(conn);
				}
			}

			else if ("mateAssinfoOuter_delete".equals(sId)) {
				Vector vt = new Vector();
				// Unlike the import, deletion binds the bounds as strings and passes only four
				// values.
				vt.addElement(day[0]);
				vt.addElement(day[1]);
				vt.addElement(Values[0]);
				vt.addElement(emp_id);
				
				Connection conn = ConnectionPool.get();
				SQLFetcher sf = new SQLFetcher(conn);
				try {
					sf.init(info[2], vt);
					conn.commit();
				} catch (SQLException ex) {
					return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
				} finally {
					ConnectionPool.release(conn);
				}
				return "<root><msg>删除成功!</msg></root>";
			}
		}
		// Reached only for an id that matches no branch.
		return "";
	}

	/**
	 * Lists every sheet element, including stopped ones, as <para code='…' value='…'/>, taking
	 * code and name from its attributes. A missing attribute is written as "null". Any parse error
	 * becomes a SysException.
	 */
	public static String getInterchange() {
		String file = ActionServlet.getWebInfPath() + "hbos/mate/importmate.xml";
		DOMParser parser = new DOMParser();
		ArrayList list = new ArrayList();
		try {
			String code, name;
			parser.parse(file);
			Document doc = parser.getDocument();
			NodeList nodes = doc.getElementsByTagName("sheet");
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				code = null;
				name = null;
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code"))
						code = attr.getNodeValue();
					else if (attr.getNodeName().trim().equals("name"))
						name = attr.getNodeValue();
				}
				list.add(new String[] { code, name });
			}
		} catch (Exception ex) {
			throw new SysException("import.xml格式错", ex);
		}
		String temp = "<root>";
		String[] ss = null;
		for (int i = 0; i < list.size(); i++) {
			ss = (String[]) list.get(i);
			temp += "<para code='" + ss[0] + "'" + " value='" + ss[1] + "'" + "/>";
		}
		temp += "</root>";
		return temp;
	}

	/**
	 * Finds the first sheet whose code equals the argument and whose stop attribute is not "true".
	 * It then takes the count_sql, import_sql, delete_sql and check_sql elements at that same
	 * position in the whole document, so each sheet needs exactly one of each, in document order.
	 */
	public static String[] getInfoByCode(String code) throws AppException {
		String file = ActionServlet.getWebInfPath() + "hbos/mate/importmate.xml";
		DOMParser parser = new DOMParser();
		try {
			String code1 = null, stop = null;
			parser.parse(file);
			Document doc = parser.getDocument();
			NodeList nodes = doc.getElementsByTagName("sheet");
			int i = 0;
			for (; i < nodes.getLength(); i++) {
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				code1 = null;
				stop = null;
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code"))
						code1 = attr.getNodeValue();
					else if (attr.getNodeName().trim().equals("stop"))
						stop = attr.getNodeValue();
				}
				if (!"true".equals(stop) && code.equals(code1)) {
					break;
				}
			}
			// No matching active sheet is found. This exception, like any other failure in the
			// block, is rethrown as AppException with the same message.
			if (i >= nodes.getLength())
				throw new AppException("import.xml格式错");
			return new String[] {
					doc.getElementsByTagName("count_sql").item(i).getFirstChild().getNodeValue(),
					doc.getElementsByTagName("import_sql").item(i).getFirstChild().getNodeValue(),
					doc.getElementsByTagName("delete_sql").item(i).getFirstChild().getNodeValue(),
					doc.getElementsByTagName("check_sql").item(i).getFirstChild().getNodeValue() };
		} catch (Exception ex) {
			throw new AppException("import.xml格式错", ex);
		}
	}
}
