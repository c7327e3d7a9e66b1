/*
 * Serves a data-exchange screen whose sheet definitions are read from WEB-INF hbos/dev/import.xml.
 * getInterchange lists each sheet's code and name for the selection step. The check, import and
 * delete requests first use getInfoByCode to resolve the chosen sheet's four SQL statements, then
 * run them on a pooled connection with the same four bound parameters. Every outcome is returned
 * as a small XML string with an error or msg element under root, so failures reach the client as
 * response text rather than as exceptions.
 */
package com.welvitix.hbos.dev;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.hbos.acct.SysPara;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeAction extends Action {
	private static Logger logger = Logger.getLogger(ExchangeAction.class);
	public ExchangeAction() {
	}

	/**
	 * 数据交换：数据检测、导入与删除
	 *
	 * @param request HttpServletRequest
	 * @return String
	 */
	public String execute(HttpServletRequest request) {
		// The selection request returns before any form values are read, so it needs no sheet
		// code. Every other request expects Values[0] to hold the year_month value and Values[1]
		// the sheet code; import also reads Values[2] and Values[3] as flags.
		BaseVO vo = new BaseVO(request);
		//操作代码
		String sId = vo.getID();
		if ("devSysDataExchange_initSelect".equals(sId)) {
			return ExchangeAction.getInterchange();
		}
		String[] Values = vo.getAllValues();
		String info[] = null;
		String day[] = null;
		String emp_id = "";
		// A missing sheet or a parse failure ends the request before any SQL runs. The error text
		// quotes Values[0], not the sheet code.
		try {
			info = this.getInfoByCode(Values[1]);
			emp_id = SysPara.getEmp_id(request);
		}
		catch (Exception ex) {
			logger.debug(ex);
			return "<root><error>没有找到 " + Values[0] + " 所对应的起止日期!</error></root>";
		}

		if ("devSysDataExchange_check".equals(sId)) { //有效数据检查
			Connection conn = null;
			// check_sql (info[3]) is bound with four positional parameters in this order:
			// Values[0], employee id, unit code, copy code. The statements in import.xml must use
			// the same order.
			try {
				String sql = info[3];
				conn = ConnectionPool.get();
				String year_month = Values[0];
				Vector vt = new Vector();
				vt.addElement(Values[0]);
				vt.addElement(SysPara.getEmp_id(request));
				vt.addElement(Preference.getUnitCode(vo.getRequest()));
				vt.addElement(Preference.getCopyCode(vo.getRequest()));
				SQLFetcher sf = new SQLFetcher(conn);
				sf.init(info[3], vt);
				conn.commit();
			}
			catch (SQLException ex) {
				// The driver's error code selects a message about the Access file's field names,
				// password, file format or table name. Any other code falls back to the raw SQL
				// message.
				int errorCode = ex.getErrorCode();
				switch (errorCode) {
					case -3010:    //字段名不对
						return "<root><error>字段名不对，请检查Access数据库文件！</error></root>";
					case -1905:    //设置密码
						return "<root><error>请清除Access数据库文件的密码！</error></root>";
					case -1028:    //文件格式不对
						return "<root><error>文件格式不对，请选择Access数据库文件！</error></root>";
					case -1305:    //表名不对
						return "<root><error>表名不对，请检查Access数据库文件！</error></root>";
					default:

						return "<root><error>SQL配置错:" + ex.getMessage() +
								"</error></root>";
				}
			}
			catch (AppException ex) {
				logger.error("数据检测", ex);
				return "<root><error>数据检测错误:" + ex.getMessage() + "</error></root>";
			}
			catch (Exception ex) {
				logger.error("数据检测", ex);
				return "<root><error>数据检测错误:" + ex.getMessage() + "</error></root>";
			}
			finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>数据检测通过!</msg></root>";
		}

		if ("devSysDataExchange_import".equals(sId)) { //数据导入
			// Each flag is true only for the exact string "1"; any other value means false.
			boolean clean = "1".equals(Values[2]);
			boolean force = "1".equals(Values[3]);
			Connection conn = null;
			try {
				conn = ConnectionPool.get();
				Vector vt = new Vector();
				vt.addElement(Values[0]);
				vt.addElement(SysPara.getEmp_id(request));
				vt.addElement(Preference.getUnitCode(vo.getRequest()));
				vt.addElement(Preference.getCopyCode(vo.getRequest()));
				SQLFetcher sf = new SQLFetcher(conn);
				// With clean set, delete_sql (info[2]) runs first, so the period's old rows are
				// removed before import_sql adds them again in the same uncommitted unit.
				if (clean) {
					sf.init(info[2], vt);
				}
				sf.init(info[1], vt);
				// count1 is the number of rows import_sql reported as affected. count_sql
				// (info[0]) must return, in its first cell, the number that should have been
				// imported.
				int count1 = sf.getUpdateCount();
				sf.init(info[0], vt);
				String temp[][] = sf.getResultAsArray();
				// A null result or a first cell of "-1" skips the comparison, and the import is
				// committed as it is.
				if (temp != null && !"-1".equals(temp[0][0])) {
					int count2 = Integer.parseInt(temp[0][0]);
					// Example: the import affects 95 rows but count_sql returns 100. With force,
					// the 95 rows are committed and the response still reports an error naming
					// both counts. Without force, everything is rolled back, including a clean
					// delete.
					if (count1 != count2) {
						if (force) {
							conn.commit();
							throw new AppException("存在非法数据，已导入记录：" + count1 + "条, 应导入记录:" + count2 + "条");
						}
						conn.rollback();
						throw new AppException("数据导入不成功, 存在非法数据");
					}
				}
				conn.commit();
			}
			catch (SQLException ex) {
				// SQL errors in this branch are printed to standard error rather than logged.
				ex.printStackTrace();
				return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
			}
			catch (AppException ex) {
				logger.error("数据导入", ex);
				return "<root><error>数据导入错误:" + ex.getMessage() + "</error></root>";
			}
			catch (Exception ex) {
				logger.error("数据导入", ex);
				return "<root><error>数据导入错误:" + ex.getMessage() + "</error></root>";
			}
			finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>数据导入成功!</msg></root>";
		}

		if ("devSysDataExchange_delete".equals(sId)) { //数据删除
			// Reuses the emp_id read earlier and keeps the same four-parameter order as check and
			// import.
			Vector vt = new Vector();
			vt.addElement(Values[0]);
			vt.addElement(emp_id);
			vt.addElement(Preference.getUnitCode(vo.getRequest()));
			vt.addElement(Preference.getCopyCode(vo.getRequest()));
			// The connection is taken outside the try. Only SQLException is turned into an error
			// element; other exceptions propagate to the caller.
			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try {
				sf.init(info[2], vt);
				conn.commit();
			}
			catch (SQLException ex) {
				return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
			}
			finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>删除成功!</msg></root>";
		}
		// An unrecognised operation code gets an empty response.
		return "";
	}

	/**
	 * Parses import.xml on each call and emits one para element per sheet element, in document
	 * order, including sheets marked stop. A sheet's code and name are copied into attributes, and
	 * an absent attribute is written as the text null. Any parse failure becomes a SysException.
	 */
	public static String getInterchange() {
		String file = ActionServlet.getWebInfPath()+ "hbos/dev/import.xml";
		DOMParser parser = new DOMParser();
		ArrayList list = new ArrayList();
		try {
			parser.parse(file);
			Document doc = parser.getDocument();
			NodeList nodes = doc.getElementsByTagName("sheet");
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				String code = null;
				String name = null;
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code")) {
						code = attr.getNodeValue();
					}
					else if (attr.getNodeName().trim().equals("name")) {
						name = attr.getNodeValue();
					}
				}
				list.add(new String[] {code, name});
			}
		}
		catch (Exception ex) {
			logger.error(ex);
			throw new SysException("import.xml格式错", ex);
		}
		String temp = "<root>";
		String ss[] = null;
		for (int i = 0; i < list.size(); i++) {
			ss = (String[]) list.get(i);
			temp += "<para code='" + ss[0] + "' value='" + ss[1] + "'/>";
		}
		temp += "</root>";
		return temp;
	}

	/**
	 * Returns the first sheet whose stop attribute is not "true" and whose code equals the
	 * argument. Index 0 to 3 of the result hold the first child text of its count_sql, import_sql,
	 * delete_sql and check_sql elements. Any failure, including no matching sheet or a missing
	 * element, is logged and rethrown as AppException.
	 */
	public static String[] getInfoByCode(String code) throws AppException {
		String file = ActionServlet.getWebInfPath()+ "hbos/dev/import.xml";
		DOMParser parser = new DOMParser();
		try {
			parser.parse(file);
			Document doc = parser.getDocument();
			NodeList nodes = doc.getElementsByTagName("sheet");
			int i = 0;
			String code1 = null;
			String stop = null;
			Element sqlNode = null;
			for (; i < nodes.getLength(); i++) {
				// stop is reset for each sheet so that one sheet's flag does not carry over to the
				// next.
				stop = null;
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code")) {
						code1 = attr.getNodeValue();
					}
					else if (attr.getNodeName().trim().equals("stop")) {
						stop = attr.getNodeValue();
					}
				}
				if (!"true".equals(stop) && code1.equals(code)) {
					sqlNode = (Element) nodes.item(i);
					break;
				}
			}
			if (i > nodes.getLength()) {
				throw new AppException("import.xml格式错");
			}
			return new String[] {sqlNode.getElementsByTagName("count_sql").item(
					0).getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("import_sql").item(0).
					getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("delete_sql").item(0).
					getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("check_sql").item(0).
					getFirstChild().getNodeValue(),
			};
		}
		catch (Exception ex) {
			logger.error(ex);
			throw new AppException("import.xml格式错", ex);
		}
	}

}
