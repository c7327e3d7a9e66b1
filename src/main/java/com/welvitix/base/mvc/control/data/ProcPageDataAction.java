/*
 * Serves one page of table data by calling a stored procedure named by the request's operate
 * value, plus an optional subFunc suffix, and then a second procedure with "HD" appended that
 * returns the header rows. Both calls take the line-content values as leading parameters. The data
 * call also gets a start row, a page size and an output total. Cells from both result sets are
 * escaped and wrapped in XML rows, and the total goes into the record element. Any SQL failure
 * returns the error template, and the pooled connection is released on every path.
 */
package com.welvitix.base.mvc.control.data;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.link.ConnectOldSystemAction;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.core.utils.XmlUtils;
import com.welvitix.core.web.KeyValueList;
import com.welvitix.core.web.OperateParameter;
import com.welvitix.core.web.operate.LineCtnOperate;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * 控件数据生成action,存储过程分页
 * 
 */
public class ProcPageDataAction extends Action {
	private static Logger log = Logger.getLogger(ConnectOldSystemAction.class);

	/**
	 * Template for error replies; callers swap only the self-closed error element, so the other
	 * empty elements stay in the reply.
	 */
	public static final String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

	@Override
	public String execute(HttpServletRequest request) {
		StringBuffer tbodyStr = new StringBuffer();
		StringBuffer theadStr = new StringBuffer();
		OperateParameter operateParameter = OperateParameter.parseHttpServletRequest(request, (HttpServletResponse) request.getAttribute("__response"));

		KeyValueList keyValueList = LineCtnOperate.getLineCtnValues(operateParameter.getSession().getSessionId(), operateParameter.getRequestXml());
		
		String operate = operateParameter.getOperate();
		
		// With operate "qryA" and subFunc "2" the procedure called is "qryA_2", and its header
		// procedure is "qryA_2HD".
		String subFunc = operateParameter.getHttpRequest().getParameter("subFunc");
		if (subFunc != null) {
			operate = operate + "_" + subFunc;
		}
		// The name is pasted straight into the call text below, so it must pass the character
		// check first; a rejected name yields the error template without touching the database.
		if (!isProcedureName(operate)) {
			return xml.replace("<error/>", "<error>数据异常，请检查！</error>");
		}
		
		keyValueList.getNameArray();
		String[] valueArray = keyValueList.getValueArray();
		long offset = operateParameter.getOffset();
		long limit = operateParameter.getLimit();
		// Non-positive paging values fall back to a start row of 1 and a page size of 18.
		if (offset <= 0) {
			offset = 1;	
		}
		if (limit <= 0) {
			limit = 18;
		}
		// 数据查询语句：参数 + 起始行、每页行数、总记录数（输出）
		String sql = "{call " + operate + "(";
		// 表头查询语句：存储过程名加 HD 后缀
		String headSql = "{call " + operate + "HD(";

		String logSql = "Call " + operate + "(";
		String logHeadSql = "Call " + operate + "HD(";

		for (int i = 0; i < valueArray.length; i++) {
			sql += "?,";
			headSql += (i == valueArray.length - 1 ? "?)}" : "?,");
			logSql += "'" + valueArray[i] + "',";
			logHeadSql += "'" + valueArray[i] + "'" + (i == valueArray.length - 1 ? ")" : ",");
		}
		sql += "?,?,?)}";
		// With no values the header loop never closes the call, so "{call pHD(" is finished here
		// as "{call pHD()}".
		if (valueArray.length == 0) {
			headSql += ")}";
			logHeadSql += ")";
		}
		logSql += "'" + offset + "','" + limit + "','@rowCount')";

		Connection conn = ConnectionPool.get();
		long total = 0;
		CallableStatement cs = null;
		ResultSet rs = null;
		ResultSetMetaData rsMetaData = null;
		int colCount = 0;

		try {
			cs = conn.prepareCall(sql); // 查询数据语句

			for (int i = 0; i < valueArray.length; i++) {
				cs.setObject(i + 1, valueArray[i]);// 顺序设置参数
			}
			// Paging and total follow the user values: start row at n+1, page size at n+2, total
			// registered as a BIGINT output at n+3.
			cs.setObject(valueArray.length + 1, offset);
			cs.setObject(valueArray.length + 2, limit);
			cs.registerOutParameter(valueArray.length + 3, Types.BIGINT); // 总记录数
			cs.execute();
			rs = cs.getResultSet(); // 获取结果集
			if (rs != null) {
				tbodyStr.append("<tbody>");
				rsMetaData = rs.getMetaData();
				colCount = rsMetaData.getColumnCount();
				// Each row becomes a tr with one td per shown column; String.valueOf turns a SQL
				// null into the text "null".
				while (rs.next()) {
					tbodyStr.append("<tr>");
					for (int i = 1; i <= colCount; i++) {
						String colName = rsMetaData.getColumnName(i);
						// Columns whose name starts with an underscore are left out of the output;
						// a null column name is kept.
						if (colName == null || !colName.startsWith("_")) {
							tbodyStr.append("<td>");
							tbodyStr.append(XmlUtils.xmlEscape(String.valueOf(rs.getObject(i))));
							tbodyStr.append("</td>");
						}

					}
					tbodyStr.append("</tr>");
				}
				tbodyStr.append("</tbody>");
			}
			// The output total is read only after every row of the result set has been walked.
			total = cs.getLong(valueArray.length + 3);
			if (rs != null) {
				rs.close();
			}
			rs = null;
			cs.close();
			cs = null;
			log.debug(logSql); // 日志只打印调用语句组成

			// 获取列头
			cs = conn.prepareCall(headSql); // 查询头数据语句
			for (int i = 0; i < valueArray.length; i++) {
				cs.setObject(i + 1, valueArray[i]);// 顺序设置参数
			}
			cs.execute();
			rs = cs.getResultSet(); // 获取结果集
			if (rs != null) {
				// Header rows are wrapped in t2head, not in the template's thead element.
				theadStr.append("<t2head>");
				rsMetaData = rs.getMetaData();
				colCount = rsMetaData.getColumnCount();
				while (rs.next()) {
					theadStr.append("<tr>");
					for (int i = 1; i <= colCount; i++) {
						String colName = rsMetaData.getColumnName(i);
						if (colName == null || !colName.startsWith("_")) {
							theadStr.append("<td>");
							theadStr.append(XmlUtils.xmlEscape(String.valueOf(rs.getObject(i))));
							theadStr.append("</td>");
						}

					}
					theadStr.append("</tr>");
				}
				theadStr.append("</t2head>");
			}
			if (rs != null) {
				rs.close();
			}
			rs = null;
			cs.close();
			cs = null;
			log.debug(logHeadSql);
		} catch (SQLException e) {
			e.printStackTrace();
			return xml.replace("<error/>", "<error>数据异常，请检查！</error>");
		} finally {
			ConnectionPool.release(conn);
		}

		// If a procedure returns no result set, its block is simply absent from the reply. The
		// template's activeHead and thead elements are not part of a successful reply.
		return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total>" + total + "</total></record>" + theadStr.toString() + tbodyStr.toString() + "</root>";
	}

	/**
	 * Accepts only letters, digits, "_", ".", "$" and "#"; e.g. "dbo.qry_A" passes and "qry A"
	 * fails on the space. Null or empty input is rejected.
	 */
	private static boolean isProcedureName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$' && c != '#') {
				return false;
			}
		}
		return true;
	}

}
