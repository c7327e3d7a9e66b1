/*
 * Checks, imports and deletes budget execution data for one report sheet, whose SQL statements are
 * read from importbudg.xml under WEB-INF. execute routes on the request ID, and the init select
 * lists the sheets. The other IDs first resolve the sheet's four statements, the month's date
 * range and the employee ID. They then run the check, import or delete statements with parameters
 * taken from the request. Each outcome comes back as a small XML string with a msg or error
 * element, or an empty string for an unknown ID.
 */
package com.welvitix.hbos.budg;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @module budg
 * @description 预算执行数据的检测、导入与删除
 */
public class ExchangeAction extends Action {
	private static Logger logger = Logger.getLogger(ExchangeAction.class);

	public ExchangeAction() {
	}

	public String execute(HttpServletRequest request) {
		BaseVO vo = new BaseVO(request);
		String sId = vo.getID();
		if ("budgExecDataExchange_initSelect".equals(sId)) {
			return getInterchange();
		}
		// Request values keyed by name; a missing key reads as an empty string below.
		HashMap parmap = (HashMap) getParamMap(vo);
		String info[] = null;
		String day[] = null;
		String emp_id = "";
		String year_month = parmap.containsKey("year_month") ? parmap.get("year_month").toString() : "";
		String ipt_report = parmap.containsKey("ipt_report") ? parmap.get("ipt_report").toString() : "";
		String comp_code = parmap.containsKey("comp_code") ? parmap.get("comp_code").toString() : "";
		String copy_code = parmap.containsKey("copy_code") ? parmap.get("copy_code").toString() : "";
		String ipt_clear = parmap.containsKey("ipt_clear") ? parmap.get("ipt_clear").toString() : "";
		String ipt_import = parmap.containsKey("ipt_import") ? parmap.get("ipt_import").toString() : "";
		String mdbpath = parmap.containsKey("mdbPath") ? parmap.get("mdbPath").toString() : "";
		// Only the exact value "1" turns on clearing before import, or keeping a partial import.
		boolean clean = "1".equals(ipt_clear);
		boolean force = "1".equals(ipt_import);
		// Any lookup failure, including an unknown sheet code, is reported as a missing date range
		// for the month.
		try {
			info = getInfoByCode(ipt_report);
			day = SysPara.acctMonthBetweenDay(request, year_month);
			emp_id = SysPara.getEmp_id(request);
		} catch (Exception ex) {
			logger.debug(ex);
			return "<root><error>没有找到 " + year_month + " 所对应的起止日期!</error></root>";
		}
		/** check data validity */
		if ("budgExecDataExchange_check".equals(sId)) {
			Connection conn = null;
			try {
				String sql = info[3];
				conn = ConnectionPool.get();
				Vector vt = new Vector();
				// Check parameters in order: start date, end date, month, employee ID, company
				// code, copy code; the check statement must expect the same order.
				vt.addElement(Date.valueOf(day[0]));
				vt.addElement(Date.valueOf(day[1]));
				vt.addElement(year_month);
				vt.addElement(SysPara.getEmp_id(request));
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				SQLFetcher sf = new SQLFetcher(conn);
				// info[3] is the sheet's check_sql.
				sf.init(info[3], vt);
				conn.commit();
			} catch (SQLException ex) {
				int errorCode = ex.getErrorCode();
				// These driver codes are turned into hints about the uploaded Access file; any
				// other code shows the driver's own message.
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
				logger.error("数据检测", ex);
				return "<root><error>数据检测错误:" + ex.getMessage() + "</error></root>";
			} catch (Exception ex) {
				logger.error("数据检测", ex);
				return "<root><error>数据检测错误:" + ex.getMessage() + "</error></root>";
			} finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>数据检测通过!</msg></root>";
		} else if ("budgExecDataExchange_import".equals(sId)) {
			/** import data */
			Connection conn = null;
			try {
				conn = ConnectionPool.get();
				// Import binds seven values, with the file path added after the employee ID; the
				// clear, import and count statements all share this list.
				Vector vt = new Vector();
				vt.addElement(Date.valueOf(day[0]));
				vt.addElement(Date.valueOf(day[1]));
				vt.addElement(year_month);
				vt.addElement(SysPara.getEmp_id(request));
				vt.addElement(mdbpath);
				vt.addElement(comp_code);
				vt.addElement(copy_code);
				SQLFetcher sf = new SQLFetcher(conn);
				if (clean) { // clean existing records
					// With clearing on, delete_sql runs before import_sql on the same connection.
					sf.init(info[2], vt);
				}
				// insert the data
				sf.init(info[1], vt);
				// Rows written by the import, compared below with the count read from the source
				// file.
				int count1 = sf.getUpdateCount(); // data count imported
				sf.init(info[0], vt); // select from access, temp[0][0]=-1 when
										// access ill formed
				String[][] temp = sf.getResultAsArray();
				// A null result or -1 skips the comparison. On a count mismatch with force set,
				// the imported rows are committed and an error still reports both counts; without
				// force, the work is rolled back and the import is reported as failed. Example: 95
				// imported of 100 with force commits 95 rows and cites 95 and 100.
				if ((temp != null) && !("-1".equals(temp[0][0]))) {
					int count2 = Integer.parseInt(temp[0][0]); // data count in
																// access
					if (count1 != count2) { // illegal data exists
						if (force) {
							conn.commit();
							throw new AppException("存在非法数据，已导入记录：" + count1 + "条, 应导入记录:"
									+ count2 + "条");
						} else {
							conn.rollback();
							throw new AppException(
									"数据导入不成功, 存在非法数据");
						}
					}
				}
				conn.commit();
			} catch (SQLException ex) {
				ex.printStackTrace();
				return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
			} catch (AppException ex) {
				logger.error("数据导入", ex);
				return "<root><error>数据导入错误:" + ex.getMessage() + "</error></root>";
			} catch (Exception ex) {
				logger.error("数据导入", ex);
				return "<root><error>数据导入错误:" + ex.getMessage() + "</error></root>";
			} finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>数据导入成功!</msg></root>";
		} else if ("budgExecDataExchange_delete".equals(sId)) {
			Vector vt = new Vector();
			// Unlike check and import, the dates are bound here as the plain strings from the date
			// range, not as java.sql.Date.
			vt.addElement(day[0]);
			vt.addElement(day[1]);
			vt.addElement(year_month);
			vt.addElement(emp_id);
			vt.addElement(mdbpath);
			vt.addElement(comp_code);
			vt.addElement(copy_code);

			Connection conn = ConnectionPool.get();
			SQLFetcher sf = new SQLFetcher(conn);
			try {
				// info[2] is the sheet's delete_sql.
				sf.init(info[2], vt);
				conn.commit();
			} catch (SQLException ex) {
				return "<root><error>SQL配置错:" + ex.getMessage() + "</error></root>";
			} finally {
				ConnectionPool.release(conn);
			}
			return "<root><msg>删除成功!</msg></root>";
		}
		// Any other request ID gets an empty string.
		return "";
	}

	/**
	 * @param vo
	 * @return Map
	 * @desc 将vo转化成Map
	 */
	public Map getParamMap(BaseVO vo) {
		// Names and values pair by index; a repeated name keeps its last value, and there must be
		// at least as many values as names.
		String[] keys = vo.getNames(); // 名字
		String[] values = vo.getAllValues(); // 值
		Map parmap = new HashMap();
		for (int i = 0; i < keys.length; i++)
			parmap.put(keys[i].toString(), values[i].toString());
		return parmap;
	}

	/**
	 * @return the code and name of every sheet in importbudg.xml as para elements
	 */
	public static String getInterchange() {
		// Sheets marked stop are listed too, and a missing code or name attribute appears as the
		// text null.
		String file = ActionServlet.getWebInfPath()
				+ "hbos/budg2/importbudg.xml";
		DOMParser parser = new DOMParser();
		ArrayList list = new ArrayList();
		try {
			parser.parse(file);
			Document doc = parser.getDocument();
			NodeList nodes = doc.getElementsByTagName("sheet");
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				String code = null, name = null;
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code")) {
						code = attr.getNodeValue();
					} else if (attr.getNodeName().trim().equals("name")) {
						name = attr.getNodeValue();
					}
				}
				list.add(new String[] { code, name });
			}
		} catch (Exception ex) {
			logger.error(ex);
			// Any read or parse failure becomes a SysException.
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
	 * @desc 根据XML代码查找SQL(计数、导入、删除和检测)
	 * @param code
	 * @return String[]
	 * @throws AppException
	 */
	public static String[] getInfoByCode(String code) throws AppException {
		// Returns the statements in the order count_sql, import_sql, delete_sql, check_sql, each
		// taken as the text of the first such child element.
		String file = ActionServlet.getWebInfPath()
				+ "hbos/budg2/importbudg.xml";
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
				stop = null;
				NamedNodeMap startAttr = nodes.item(i).getAttributes();
				for (int j = 0; j < startAttr.getLength(); j++) {
					Node attr = startAttr.item(j);
					if (attr.getNodeName().trim().equals("code")) {
						code1 = attr.getNodeValue();
					} else if (attr.getNodeName().trim().equals("stop")) {
						stop = attr.getNodeValue();
					}
				}
				// The first sheet whose code matches and whose stop attribute is not "true" wins;
				// a later sheet with the same code is used only when the earlier ones are stopped.
				if (!"true".equals(stop) && code1.equals(code)) {
					sqlNode = (Element) nodes.item(i);
					break;
				}
			}
			if (i > nodes.getLength()) {
				throw new AppException("import.xml格式错");
			}
			// With no matching sheet, sqlNode is null here, and the resulting exception ends in
			// the same AppException as a parse error.
			return new String[] {
					sqlNode.getElementsByTagName("count_sql").item(0)
							.getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("import_sql").item(0)
							.getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("delete_sql").item(0)
							.getFirstChild().getNodeValue(),
					sqlNode.getElementsByTagName("check_sql").item(0)
							.getFirstChild().getNodeValue() };
		} catch (Exception ex) {
			logger.error(ex);
			throw new AppException("import.xml格式错", ex);
		}
	}

}
