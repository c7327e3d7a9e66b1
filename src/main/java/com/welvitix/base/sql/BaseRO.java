/*
 * Runs a configured SQL statement, chosen by the request's id, and returns its outcome as a
 * GBK-declared XML string built by text replacement on a fixed template. Request values are
 * gathered into a Vector with the reserved paging names left out, and session values are appended
 * when SQLComplex flags them for that id. An SQLFetcher then executes the statement on a pooled
 * connection, which is committed. Rows go into tbody, the paging total into total, optional
 * header-query output into activeHead, a success text into msg, and a converted SQLException into
 * error. Large XML payloads are cut into record-aligned chunks, and each chunk is executed as its
 * own call.
 */
package com.welvitix.base.sql;

import com.welvitix.base.util.BarcodePic;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Title: 基础处理过程
 */
public class BaseRO {

	private static Logger log = Logger.getLogger(BaseRO.class);

	/**
	 * Template that every method copies and fills with String.replaceAll or replaceFirst, so the
	 * field itself never changes. Filling matches the literal spellings "<msg/>", "<error/>",
	 * "<total/>", "<activeHead/>" and "<tbody></tbody>", so changing any of them here breaks the
	 * matching replacement in every method below.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	/**
	 * Borrows a pooled connection and delegates to the two-argument exec. An SQLException is
	 * turned into the template with its error element replaced, and the connection is released in
	 * finally on every path.
	 */
	public static String exec(BaseVO value) {
		Connection conn = ConnectionPool.get();
		try {
			return exec(value, conn);
		} catch (SQLException ex) {
			return (xml.replaceAll("<error/>",
					SQLUtils.convertSQLException(ex)));
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 *
	 * 执行基础业务SQL,支持分页与活动表头
	 * @param value
	 * @param conn
	 * @return xmlstr
	 * @throws SQLException
	 */
	public static String exec(BaseVO value, Connection conn)
			throws SQLException {
		// Local copy that shadows the template field and is filled step by step, so the shared
		// template stays untouched.
		String xml = BaseRO.xml;
		String[] names = value.getNames();
		String[] paras = value.getAllValues();

		// With these defaults, paging is off unless both _begin and _end arrive with _begin <
		// _end. For example, _begin=1 and _end=20 selects paging, while only _begin=5 gives 5 < 0,
		// so the statement runs unpaged.
		int _begin = 1;
		int _end = 0;
		int _headRows = 0;
		Vector vt = new Vector();
		// The names and paras arrays are read in parallel, so names needs at least paras.length
		// entries. The reserved names and _ActiveHeads are never bound as parameters. A
		// non-numeric paging value throws NumberFormatException out of this method, and no
		// SQLException handler catches it.
		for (int i = 0; i < paras.length; i++) {
			if ("_begin".equals(names[i])) {
				_begin = Integer.parseInt(paras[i]);
			} else if ("_end".equals(names[i])) {
				_end = Integer.parseInt(paras[i]);
			} else if ("_headRows".equals(names[i])) {
				_headRows = Integer.parseInt(paras[i]);
			} else if (!"_ActiveHeads".equals(names[i])) {
				vt.addElement(paras[i]);
			}
		}
		//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
		if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
			vt.addElement(Preference.getEmpCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
		if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
			vt.addElement(Preference.getUnitCode(value.getRequest()));
			vt.addElement(Preference.getCopyCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
		if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
			vt.addElement(Preference.getAcctYear(value.getRequest()));
		}
		SQLFetcher sf = new SQLFetcher(conn);
		// Needed so that getBuildedXmlString returns the rows used at the end of this method.
		sf.setBuildXml(true);
		//活动表头
		if (value.getActiveHeads() != 0) {
			int headRows = value.getActiveHeads();
			try {
				String tempResStr = BaseRO.queryAndConstructHead(value.getID(),
						value.getActiveHeads(), vt);
				tempResStr = "<activeHead>" + tempResStr + "</activeHead>";
				xml = xml.replaceAll("<activeHead/>", tempResStr);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		//设置执行sql
		if (value.isTurn() && _begin < _end) {
			// The paged init receives the range and head-row count; the other branch executes the
			// statement in full.
			sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end, _headRows);
		} else {
			sf.init(SQLComplex.fetch(value.getID()), vt);
		}
		// Commit happens right after execution and before any result is read, so updates persist
		// even when building the XML fails later.
		conn.commit();
		//获取结果集
		String[][] result = sf.getResultAsArray();
		int totalRow = 0;
		if (value.isTurn() && _begin < _end) {
			totalRow = sf.getTotalResultSet();
			xml = xml.replaceAll("<total/>", "<total>" + totalRow + "</total>");
			// 总记录数为-1时只返回表头信息
			if (totalRow == -1) {
				return xml;
			}
		} else {
			// && binds tighter than ||, so this reads result != null || (updateCount <= 0 &&
			// totalColumn >= 1). A run with no rows, update count 3 and no columns gets the
			// success msg. A run with no rows, update count 0 and 2 columns gets the bare
			// template.
			if (result != null || sf.getUpdateCount() <= 0
					&& sf.getTotalColumn() >= 1) {
				if (result == null) {
					return xml;
				}
			} else
				//修改方式
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		}
		String temp = sf.getBuildedXmlString();
		// Makes the body literal for replaceFirst: each backslash is doubled and each $ gets a
		// backslash, so a cell "a\b$c" is inserted unchanged instead of being read as a group
		// reference.
		temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
		// replaceFirst puts the row markup in place of the empty tbody placeholder.
		return xml.replaceAll("\\\\", "\\\\\\\\").replaceFirst("<tbody></tbody>", temp);
	}

	/**
	 * 组装XML的表体<tboby>段
	 *
	 * @param columnNames
	 * @param fields
	 * @return
	 */
	public static String assemble(String[] columnNames, String[][] fields) {
		//空指针
		if (fields == null) {
			// A null row array yields an empty body, which keeps the placeholder shape.
			return "<tbody></tbody>";
		}
		// Builds one tr per row. Cells whose column name starts with '_' go into a pk block, and
		// the rest become escaped td cells. For example, columns {"_id","name"} and row
		// {"7","a&b"} give <tr><pk><id>7</id></pk><td>a&amp;b</td></tr>.
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < fields.length; i++) {
			//生成<tr>段
			sb.append("<tr>");
			//生成<pk>段
			StringBuffer sb1 = new StringBuffer();
			sb1.append("<pk>");
			for (int j = 0; j < columnNames.length; j++) {
				if (columnNames[j] != null && columnNames[j].length() > 0
						&& columnNames[j].charAt(0) == '_') {
					// The key tag is the column name without its leading underscore, and the value
					// is appended as it stands.
					sb1.append("<").append(columnNames[j].substring(1)).append(
							">").append(fields[i][j]).append("</").append(
									columnNames[j].substring(1)).append(">");
				}
			}
			sb1.append("</pk>");
			// "<pk></pk>" is 9 characters long, so the pk block is kept only when at least one key
			// column added content.
			if (sb1.length() > 9) {
				sb.append(sb1);
			}

			//生成<td>值段
			for (int j = 0; j < fields[i].length; j++) {
				if (columnNames[j] == null || columnNames[j].length() <= 0
						|| columnNames[j].charAt(0) != '_') {
					sb.append("<td>").append(encodeXmlChar(fields[i][j]))
					.append("</td>");
				}
			}

			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}

	/**
	 * Same body layout without key handling: every cell becomes an escaped td.
	 */
	public static String assemble(String[][] fields) {
		//空指针
		if (fields == null) {
			return "<tbody></tbody>";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<tbody>");
		for (int i = 0; i < fields.length; i++) {
			//生成<tr>段
			sb.append("<tr>");

			//生成<td>值段
			for (int j = 0; j < fields[i].length; j++) {
				sb.append("<td>").append(encodeXmlChar(fields[i][j]))
				.append("</td>");
			}

			sb.append("</tr>");
		}
		sb.append("</tbody>");
		return sb.toString();
	}


	/**
	 * 执行扩充的基础业务方法
	 *
	 * @param value
	 * @return
	 */
	public static String execBigData(BaseVO value) {

		Document doc = value.getDocument();

		NodeList nodes = doc.getElementsByTagName("record");
		// With no record element at all, nothing runs and no connection is taken.
		if (nodes.getLength() <= 0) {
			//无记录集
			return (xml.replaceAll("<error/>", "<error>没有需要修改的数据</error>"));
		}

		//默认不看执行结果
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		Vector vt = new Vector();
		try {
			// Each record element drives one execution of the same statement on the one
			// connection, with its own parameter vector.
			for (int i = 0; i < nodes.getLength(); i++) {
				//<record>
				NodeList record = nodes.item(i).getChildNodes();
				// Every child node of the record, including any whitespace text node, contributes
				// one parameter. That parameter is the value of the child's last child node, or ""
				// when the child has none.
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
				//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
				if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
					vt.addElement(Preference.getEmpCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
				if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
					vt.addElement(Preference.getUnitCode(value.getRequest()));
					vt.addElement(Preference.getCopyCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
					vt.addElement(Preference.getAcctYear(value.getRequest()));
				}
				sf.init(SQLComplex.fetch(value.getID()), vt);
				// Clearing the vector keeps one record's parameters from leaking into the next
				// execution.
				vt.clear();
			}
			// Commit runs only after every record has executed. An SQLException from any record
			// skips it and returns the error template.
			conn.commit();

			String result = BaseRO.xml;
			return (result.replaceAll("<msg/>", "<msg>操作成功</msg>"));

		} catch (SQLException ex) {
			return (BaseRO.xml.replaceAll("<error/>", SQLUtils
					.convertSQLException(ex)));
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * 执行扩充大字段的基础业务方法
	 *
	 * @param value
	 * @param flag
	 * @return
	 */
	public static String execBigData(BaseVO value, String flag) {
		Vector vt = new Vector();
		String xmlstr = value.getXML();
		//默认不看执行结果
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			// A payload shorter than 3900 characters is bound whole as the first parameter.
			// Anything longer is split by splitVector, and each chunk vector is executed in turn
			// before a single commit.
			if (xmlstr.length() < 3900) {
				vt.addElement(xmlstr);
				//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
				if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
					vt.addElement(Preference.getEmpCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
				if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
					vt.addElement(Preference.getUnitCode(value.getRequest()));
					vt.addElement(Preference.getCopyCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
					vt.addElement(Preference.getAcctYear(value.getRequest()));
				}
				sf.init(SQLComplex.fetch(value.getID()), vt);
				conn.commit();
			} else {
				Vector mvt = BaseRO.splitVector(xmlstr, "record", 3900);
				for (int j = 0; j < mvt.size(); j++) {
					// Each chunk is a one-element Vector holding a root-wrapped fragment, and the
					// session values are appended after that fragment.
					Vector vt1 = (Vector) mvt.elementAt(j);
					//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
					if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
						vt1.addElement(Preference.getEmpCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
					if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
						vt1.addElement(Preference.getUnitCode(value.getRequest()));
						vt1.addElement(Preference.getCopyCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
					if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
						vt1.addElement(Preference.getAcctYear(value.getRequest()));
					}
					sf.init(SQLComplex.fetch(value.getID()), vt1);
				}
				conn.commit();
			}
			String result = BaseRO.xml;
			return (result.replaceAll("<msg/>", "<msg>操作成功</msg>"));
		} catch (SQLException ex) {
			return (BaseRO.xml.replaceAll("<error/>", SQLUtils
					.convertSQLException(ex)));
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * 直接执行扩充大字段的基础业务方法
	 *
	 * @param value
	 * @return
	 */
	public static String execDirectData(BaseVO value) {
		// Same execution paths as the flagged execBigData. On success the result is always the
		// success message, and an SQLException gives the error template.
		Vector vt = new Vector();
		int i = 0;
		String xmlstr = value.getXML();
		//默认不看执行结果
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			if (xmlstr.length() < 3900) {
				vt.addElement(xmlstr);
				//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
				if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
					vt.addElement(Preference.getEmpCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
				if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
					vt.addElement(Preference.getUnitCode(value.getRequest()));
					vt.addElement(Preference.getCopyCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
					vt.addElement(Preference.getAcctYear(value.getRequest()));
				}
				sf.init(SQLComplex.fetch(value.getID()), vt);
				conn.commit();
				if (sf.getUpdateCount() > 0) {
					i++;
				}
			} else {
				Vector mvt = BaseRO.splitVector(xmlstr, "record", 3900);
				for (int j = 0; j < mvt.size(); j++) {
					Vector vt1 = (Vector) mvt.elementAt(j);
					//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
					if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
						vt1.addElement(Preference.getEmpCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
					if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
						vt1.addElement(Preference.getUnitCode(value.getRequest()));
						vt1.addElement(Preference.getCopyCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
					if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
						vt1.addElement(Preference.getAcctYear(value.getRequest()));
					}
					sf.init(SQLComplex.fetch(value.getID()), vt1);
				}
				conn.commit();
				if (sf.getUpdateCount() > 0) {
					i++;
				}
			}
			String result = BaseRO.xml;
			return (result.replaceAll("<msg/>", "<msg>操作成功</msg>"));
		} catch (SQLException ex) {
			return (BaseRO.xml.replaceAll("<error/>", SQLUtils
					.convertSQLException(ex)));
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * 执行扩充大字段的有结果返回的基础业务方法
	 *
	 * @param value
	 * @return
	 */
	public static String execDirectDataWithResult(BaseVO value) {
		// Runs the payload like execDirectData and then reports the outcome of the last executed
		// statement instead of a fixed message.
		Vector vt = new Vector();
		int i = 0;
		String xmlstr = value.getXML();
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			if (xmlstr.length() < 3900) {
				vt.addElement(xmlstr);
				//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
				if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
					vt.addElement(Preference.getEmpCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
				if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
					vt.addElement(Preference.getUnitCode(value.getRequest()));
					vt.addElement(Preference.getCopyCode(value.getRequest()));
				}
				//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
				if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
					vt.addElement(Preference.getAcctYear(value.getRequest()));
				}
				sf.init(SQLComplex.fetch(value.getID()), vt);
				conn.commit();
				if (sf.getUpdateCount() > 0) {
					i++;
				}
			} else {
				Vector mvt = BaseRO.splitVector(xmlstr, "record", 3900);
				for (int j = 0; j < mvt.size(); j++) {
					Vector vt1 = (Vector) mvt.elementAt(j);
					//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
					if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
						vt1.addElement(Preference.getEmpCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
					if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
						vt1.addElement(Preference.getUnitCode(value.getRequest()));
						vt1.addElement(Preference.getCopyCode(value
								.getRequest()));
					}
					//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
					if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
						vt1.addElement(Preference.getAcctYear(value.getRequest()));
					}
					sf.init(SQLComplex.fetch(value.getID()), vt1);
				}
				conn.commit();
				if (sf.getUpdateCount() > 0) {
					i++;
				}
			}
			//用户需要执行结果,如果一个成功MSG=操作成功,如果没有,则返回空XML
			String result = BaseRO.xml;
			//获取结果集
			String[][] result2 = sf.getResultAsArray();
			if (result2 != null || sf.getUpdateCount() <= 0
					&& sf.getTotalColumn() >= 1) {
				if (result2 != null) {
					// Rows are assembled with the fetcher's column names, so underscore-prefixed
					// columns become pk entries.
					String temp = assemble(sf.getAllColumnName(), result2);
					// Same literal-making escape as in exec, needed because the body is used as a
					// replacement string.
					temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll(
							"\\$", "\\\\\\$");
					return (result.replaceAll("\\\\", "\\\\\\\\").replaceAll(
							"<tbody></tbody>", temp));
				}
			} else {
				return (result.replaceAll("<msg/>", "<msg>操作成功</msg>"));
			}
			// Reached when there are no rows but update count ≤ 0 and at least one column, which
			// returns the bare template.
			return result;
		} catch (SQLException ex) {
			return (BaseRO.xml.replaceAll("<error/>", SQLUtils
					.convertSQLException(ex)));
		} finally {
			ConnectionPool.release(conn);
		}

	}

	/**
	 * 执行条码打印基础业务方法
	 *
	 * @param value
	 * @param path
	 * @return
	 */
	public static String execBarCode(BaseVO value, String path) {
		// Works like exec, but first turns any barCode value into a generated image file before
		// binding.
		String xml = BaseRO.xml;
		String[] names = value.getNames();
		String[] paras = value.getAllValues();
		int barPos = 0;
		String fmt = "jpg";
		String type = "pdf417";
		String width = "446";
		String height = "242";
		//先进行一次循环的目的主要是区分不同类型的条码
		int _begin = 1;
		int _end = 0;
		int _headRows = 0;
		Vector vt = new Vector();
		// This first pass only finds barType, so the type is known whatever position barType holds
		// in the request.
		for (int i = 0; i < paras.length; i++) {
			if ("barType".equals(names[i])) {
				type = paras[i];
			}
		}
		//判断参数是否与二维条码相关
		for (int i = 0; i < paras.length; i++) {
			if ("_begin".equals(names[i])) {
				_begin = Integer.parseInt(paras[i]);
			} else if ("_end".equals(names[i])) {
				_end = Integer.parseInt(paras[i]);
			} else if ("_headRows".equals(names[i])) {
				_headRows = Integer.parseInt(paras[i]);
			} else if (!"_ActiveHeads".equals(names[i])
					&& !"barType".equals(names[i])) {
				// A barCode value binds two parameters: the path returned by generatePic, followed
				// by the code text itself. For example, [barCode=X, n=1] binds [path, X, 1].
				if ("barCode".equals(names[i])) {
					BarcodePic barcodePic = new BarcodePic();
					String filePath = barcodePic.generatePic(path, paras[i],
							fmt, type);
					vt.addElement(filePath);
				}
				vt.addElement(paras[i]);
			}
		}
		//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
		if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
			vt.addElement(Preference.getEmpCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
		if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
			vt.addElement(Preference.getUnitCode(value.getRequest()));
			vt.addElement(Preference.getCopyCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
		if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
			vt.addElement(Preference.getAcctYear(value.getRequest()));
		}

		// Parameter collection happens before the connection is taken, so a NumberFormatException
		// from paging values leaves the pool untouched.
		Connection conn = ConnectionPool.get();
		try {
			SQLFetcher sf = new SQLFetcher(conn);
			sf.setBuildXml(true);
			//活动表头
			if (value.getActiveHeads() != 0) {
				int headRows = value.getActiveHeads();
				try {
					String tempResStr = BaseRO.queryAndConstructHead(value
							.getID(), value.getActiveHeads(), vt);
					tempResStr = "<activeHead>" + tempResStr + "</activeHead>";
					xml = xml.replaceAll("<activeHead/>", tempResStr);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			//设置执行sql
			if (value.isTurn() && _begin < _end) {
				sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end,
						_headRows);
			} else {
				sf.init(SQLComplex.fetch(value.getID()), vt);
			}
			conn.commit();
			//获取结果集
			String[][] result = sf.getResultAsArray();
			int totalRow = 0;
			if (value.isTurn() && _begin < _end) {
				totalRow = sf.getTotalResultSet();
				xml = xml
				.replaceAll("<total/>", "<total>" + totalRow + "</total>");
				// 总记录数为-1时只返回表头信息
				if (totalRow == -1) {
					return xml;
				}
			} else {
				if (result != null || sf.getUpdateCount() <= 0
						&& sf.getTotalColumn() >= 1) {
					if (result == null) {
						return xml;
					}
				} else
					//修改方式
					return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
			}
			String temp = sf.getBuildedXmlString();
			temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$",
					"\\\\\\$");
			return xml.replaceAll("\\\\", "\\\\\\\\").replaceFirst(
					"<tbody></tbody>", temp);
		} catch (SQLException ex) {
			// The error is written into the local copy, which may already hold activeHead content.
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
	}

	/**
	 * Cuts the inner text of the root element into record-aligned slices of about strlen
	 * characters. Each slice is returned as a one-element Vector so callers can append parameters.
	 * For example, with strxml "<root><record>a</record><record>bb</record></root>" and strlen 20,
	 * the first window "<record>a</record><r" ends its last closing tag at 18, giving
	 * "<root><record>a</record></root>". The next slice gives
	 * "<root><continue>true</continue><record>bb</record></root>".
	 */
	private static Vector splitVector(String strxml, String para, int strlen) {
		// vector的实际元素vector，用于记录每条执行语句的段落
		Vector realvt = new Vector();
		int i = 0;
		int j = 0;
		// 获取关键字段"record"的长度
		int paraLen = para.length();
		int endi = 0;
		// 判断是否继续段落
		int start = 0;
		try {
			// 截掉<root></root>
			String newstr = strxml.substring(6);
			// Assumes strxml begins with the 6 characters "<root>" or "<root " and ends with the 7
			// characters "</root>".
			newstr = newstr.substring(0, newstr.length() - 7);
			// If a slice holds no closing record tag, the slice is widened to the end of the next
			// closing record tag so that the record stays whole.
			while (i < newstr.length() - 1) {
				// 如果当前索引加上可用的数据长度>原始数据的长度,则以原始数据长度为可用数据的总长度
				if (i + strlen > newstr.length()) {
					endi = newstr.length();
				} else {
					endi = i + strlen;
				}
				// 从根元素的新字符串中取得最大可分段长度的可分段字符串(不含根元素)
				String substr = newstr.substring(i, endi);
				// 调整此索引,取得此分段字符串的最后一个关键字段,以避免段落的分割将关键字段截断
				j = substr.lastIndexOf("</" + para + ">");
				// When no closing record tag exists at or after i, indexOf returns -1, substring
				// throws, and the catch returns null.
				if (j < 0) {
					substr = newstr.substring(i, newstr.indexOf("</" + para + ">", i) + paraLen + 3);
					j = substr.lastIndexOf("</" + para + ">");
				}
				// 下一个分段索引,i:第一分段的位置(初始为0),j:以上最后的关键字段的位置下标,3:以上关键字段为多余字符增加补位("</>")
				i += j + paraLen + 3;
				// 截取最大可用的分段字符串 ,j+paraLen+3为分段的关键字段的下一个字符的补位从0到j+paraLen+3的截取,即取得完整的分段字符串
				String elemstr = substr.substring(0, j + paraLen + 3);
				// 如果第一次分段为vector中的第一个vector
				if (0 >= start) {
					// 原始数据从分段中分离出单独的vector的一个元素,以实现稍后的对应数据库访问的非过程执行,此分段只有一个执行段落,用于过程执行
					Vector vt = new Vector();
					// 取得最先的"<root"根元素,判断有否其属性
					if ('>' == strxml.charAt(5)) {
						vt.addElement("<root>" + elemstr + "</root>");
					} else {
						vt.addElement("<root " + elemstr + "</root>");
					}
					// 将整个根元素和下一级的一个分段为一个段落
					realvt.addElement(vt);
				} else {
					// 对于多过程执行的中段落,将其分离出来为一个独立的vector
					Vector vt = new Vector();
					// 取出段落信息,循环增加根元素"root"和循环标志"continue",以期此种循环标志应该符合最大字节限制
					vt
					.addElement("<root><continue>true</continue>"
							+ elemstr + "</root>");
					// 将此vector("<root>+<continue>true+elemstr+/root>")为实际执行分段的长度加入到真正执行段落的vector中去
					realvt.addElement(vt);
				}
				// Only the first slice lacks the continue marker; every later slice carries it.
				start++;
			}
			return realvt;
		} catch (Exception e) {
			// Any failure prints the message and returns null instead of a partial list.
			System.out.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Runs the header queries "<id>_head_1" to "<id>_head_<idx>", each on its own pooled
	 * connection, and wraps each result's cells in th inside an element named after the query id.
	 * The connection is released even when an exception occurs.
	 */
	private static String queryAndConstructHead(String baseHeadId, int idx,
			Vector vt) throws Exception {
		String headstr;
		SQLFetcher sf = null;
		StringBuffer strBuf = new StringBuffer();
		for (int i = 1; i <= idx; i++) {
			// Header query ids are derived from the base id. For example, id "q" with 2 gives
			// q_head_1 and q_head_2, each wrapping its cells.
			headstr = baseHeadId + "_head_" + i;
			strBuf.append("<" + headstr + ">");
			Connection conn = ConnectionPool.get();
			try {
			sf = new SQLFetcher(conn);
			// Each header query is bound with the same parameter vector as the main statement,
			// session values included.
			sf.init(SQLComplex.fetch(headstr), vt);
			String[][] resArray = sf.getResultAsArray();

			for (int rowIdx = 0; rowIdx < resArray.length; rowIdx++) {
				for (int colIdx = 0; colIdx < resArray[rowIdx].length; colIdx++) {
					strBuf.append("<th>");
					// Cells are XML-escaped and made literal for replaceAll, since callers insert the result that way.
					strBuf.append(encodeXmlChar(String.valueOf(resArray[rowIdx][colIdx]))
							.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$"));
					strBuf.append("</th>");
				}
			}
			strBuf.append("</" + headstr + ">");
			// Commit runs per header query, before its connection goes back in finally.
			conn.commit();
			} finally {
				ConnectionPool.release(conn);
			}
		}
		return strBuf.toString();
	}

	/**
	 * 执行中标准数据字典的查询(转换)
	 *
	 * @param value
	 * @return
	 */
	public static String execCBCSDict(BaseVO value) {
		// Works like exec on its own pooled connection, and after a successful commit it reloads
		// the data-dictionary cache through Preference.initCBCSdict.
		String xml = BaseRO.xml;
		String[] names = value.getNames();
		String[] paras = value.getAllValues();

		int _begin = 1;
		int _end = 0;
		int _headRows = 0;
		Vector vt = new Vector();
		for (int i = 0; i < paras.length; i++) {
			if ("_begin".equals(names[i])) {
				_begin = Integer.parseInt(paras[i]);
			} else if ("_end".equals(names[i])) {
				_end = Integer.parseInt(paras[i]);
			} else if ("_headRows".equals(names[i])) {
				_headRows = Integer.parseInt(paras[i]);
			} else if (!"_ActiveHeads".equals(names[i])) {
				vt.addElement(paras[i]);
			}
		}
		//如果该sql片段包含{操作信息.操作员},则自动将操作员存放于参数第一位
		if ("true".equals(SQLComplex.fetchOper(value.getID()))) {
			vt.addElement(Preference.getEmpCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.单位|账套},则自动将操作员单位/账套存放于参数第二、三位
		if ("true".equals(SQLComplex.fetchUnit(value.getID()))) {
			vt.addElement(Preference.getUnitCode(value.getRequest()));
			vt.addElement(Preference.getCopyCode(value.getRequest()));
		}
		//如果该sql片段包含{操作信息.年度},则自动将年度存放于参数第四位
		if ("true".equals(SQLComplex.fetchAcctYear(value.getID()))) {
			vt.addElement(Preference.getAcctYear(value.getRequest()));
		}
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		sf.setBuildXml(true);
		//活动表头
		if (value.getActiveHeads() != 0) {
			int headRows = value.getActiveHeads();
			try {
				String tempResStr = BaseRO.queryAndConstructHead(value.getID(),
						value.getActiveHeads(), vt);
				tempResStr = "<activeHead>" + tempResStr + "</activeHead>";
				xml = xml.replaceAll("<activeHead/>", tempResStr);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		//设置执行sql
		try {
			if (value.isTurn() && _begin < _end) {
				sf.init(SQLComplex.fetch(value.getID()), vt, _begin, _end,
						_headRows);
			} else {
				sf.init(SQLComplex.fetch(value.getID()), vt);
			}
			conn.commit();
			//更新中标准数据字典缓存
			Preference.initCBCSdict();
		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
		//获取结果集
		String[][] result = sf.getResultAsArray();
		int totalRow = 0;
		if (value.isTurn() && _begin < _end) {
			totalRow = sf.getTotalResultSet();
			xml = xml.replaceAll("<total/>", "<total>" + totalRow + "</total>");
			// 总记录数为-1时只返回表头信息
			if (totalRow == -1) {
				return xml;
			}
		} else {
			if (result != null || sf.getUpdateCount() <= 0
					&& sf.getTotalColumn() >= 1) {
				if (result == null) {
					return xml;
				}
			} else
				//修改方式
				return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
		}
		String temp = sf.getBuildedXmlString();
		temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
		return xml.replaceAll("\\\\", "\\\\\\\\").replaceFirst("<tbody></tbody>",
				temp);
	}

	/**
	 * Escapes & first so the ampersands added by the later entities are not escaped again. For
	 * example, "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String encodeXmlChar(String str) {
		return (str.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;"));
	}

	/**
	 * Also turns double quotes into &quot;, so the value can sit inside a double-quoted attribute.
	 */
	private static String encodeXmlCharWithQuot(String str) {
		return (str.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
				.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
	}

}
