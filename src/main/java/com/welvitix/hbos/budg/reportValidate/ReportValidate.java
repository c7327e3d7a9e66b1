/*
 * Validates submitted budget report data and answers with a GBK XML envelope whose msg or error
 * element carries the outcome. execute first runs an optional configured pre-processing query.
 * Each row it returns names a stored procedure, which ReportValidateProduceDeal builds and runs
 * with the same parameters. It then counts rows in budg_data_check_detail whose check_status is
 * nonzero, and if there are any, runs the configured _detail query through
 * ReportValidateDetailQuery to fill tbody. Values appended by addSessionParam stay in the shared
 * parameter Vector, so every later query receives them as well.
 */
package com.welvitix.hbos.budg.reportValidate;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.UpReportAction;
import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.DBOper;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ReportValidate extends Action{


	private static Logger log = Logger.getLogger(UpReportAction.class);
	//true 字符串 用来检测字符串
	private static final String TRUE_STRING = "true";
	//参数 产生数据存储过程名称索引
	private static final String PRODUCE_COLNAME = "exe_id";
	//参数 产生数据存储过程名称，同时存储数据表的索引
	private static final String PRODUCEINDEX_COLNAME = "type_id";

	/**
	 * Returns the error XML on a database failure. Otherwise msg is prefixed 0 when the count is
	 * zero, 1 when no _detail query is configured, a failure text when the detail query throws,
	 * and 2 with the detail rows otherwise. The pooled connection is released before each return.
	 */
	public String execute(HttpServletRequest request) {
		//把request封装成对象
		BaseVO value = new BaseVO(request);
		//获取请求对应的SQL配置ID
		String sqlId = value.getID();

		//存储过程预处理
		String preDealSql = null;
		//获得request封装的参数
		String[] paras = value.getAllValues();
		// A mutable Vector is used because addSessionParam extends it in place and DBOper binds
		// from it.
		Vector paramList = new Vector();
		for(int i=0;i<paras.length;i++){
			paramList.addElement(paras[i]);
		}
		try {
			// A RuntimeException from fetch is treated as no pre-processing SQL, leaving
			// preDealSql null so the whole pre-processing block is skipped.
			preDealSql = SQLComplex.fetch(sqlId);
			log.debug("获取存储过程查询sql：\r\n" + preDealSql);
		} catch (RuntimeException e) {
			log.info("不存在数据库预处理操作");
		}
		Connection conn = ConnectionPool.get();
		PreparedStatement ps = null;
		ResultSet rs = null;
		//预处理存储过程存在
		if (preDealSql != null) {
			try {
				// Session values are appended before binding, so the pre-processing query, each
				// stored procedure and the later count query all receive them after the request
				// values.
				addSessionParam(sqlId, paramList, request);
				ps = conn.prepareStatement(preDealSql);
				DBOper.setSQLParam(ps, paramList);
				log.debug("获取存储过程sql的参数设置:\r\n" + paramList);
				rs = ps.executeQuery();
				log.debug("获取存储过程结果集:\r\n");
				while (rs.next()) {
					// Rows whose first column is the string "0" are skipped, while a null first
					// column still triggers the procedure. A SQLException thrown by execProduce
					// reaches the catch below and ends the request with the error XML.
					if (rs.getRow() >= 1 && !"0".equals(rs.getString(1))) {
						ReportValidateProduceDeal.execProduce(rs.getString(PRODUCE_COLNAME), paramList, rs
							.getInt(PRODUCEINDEX_COLNAME));
					}
				}
			} catch (SQLException e) {
				log.debug(e.getLocalizedMessage());
				e.printStackTrace();
				closeQuietly(rs, ps);
				ConnectionPool.release(conn);
				return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>数据库操作失败，请重试！</error>");
			}
		}
		// Binds the first five values of paramList; if the count query fails, a database error is
		// returned.
		String flagSql = "select count(*) from budg_data_check_detail where check_status!=0 and acct_year=? and acct_month=? and budg_item=? and comp_code=? and copy_code=?";
		log.info("flagSql>>>>>>>>>>>" + flagSql);
		int num = 0;
		// Closes the pre-processing resources before the variables are reused; when that block did
		// not run, both are null and this does nothing.
		closeQuietly(rs, ps);
		try {
			ps = conn.prepareStatement(flagSql);
			DBOper.setSQLParam(ps, paramList);
			rs = ps.executeQuery();
			if (rs.next()) {
				num = rs.getInt(1);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			closeQuietly(rs, ps);
			ConnectionPool.release(conn);
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<error/>","<error>数据库操作失败，请重试！</error>");
		}
		closeQuietly(rs, ps);
		//没有错误记录，返回“0 通过校验”
		if (num == 0) {
			ConnectionPool.release(conn);
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>","<msg>0通过校验</msg>");		
		}
		//有错误会将结果集检查
		String querySqlId = sqlId + "_detail";
		String querySql = null;
		try {
			querySql = SQLComplex.fetch(querySqlId);
		} catch (RuntimeException e) {
			log.debug(e.getLocalizedMessage());
		}
		//找不到_detail 校验
		if(querySql == null){
			log.debug("缺少_detail校验");
			ConnectionPool.release(conn);
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>","<msg>1请校验数据！</msg>");
		}
		String temp = null;
		try {
			// Any exception leaves temp null, which selects the failure message below.
			temp = ReportValidateDetailQuery.detailQuery(querySql, paramList);

		} catch (Exception e2) {
			e2.printStackTrace();
		}
		ConnectionPool.release(conn);
		//检查结果集出错
		if (temp == null) {
			return "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>".replaceAll("<msg/>","<msg>数据校验失败</msg>");
		}
		//检测结果集成功，返回“2 校验数据结果集”及结果集内容
		return temp.replaceAll("<msg/>","<msg>2校验数据结果集</msg>");
	}

	/**
	 * Appends values in a fixed order. The employee code comes first if fetchOper is "true", then
	 * the unit and copy codes if fetchUnit is "true", then the accounting year if fetchAcctYear is
	 * "true". Positional placeholders in the configured SQL have to follow that order.
	 */
	private static void addSessionParam(String sqlId, Vector vt,
			HttpServletRequest request) {
		//按配置追加会话中的职工、单位账套和会计年度参数
		if (TRUE_STRING.equals(SQLComplex.fetchOper(sqlId))) {
			vt.addElement(Preference.getEmpCode(request));
		}
		if (TRUE_STRING.equals(SQLComplex.fetchUnit(sqlId))) {
			vt.addElement(Preference.getUnitCode(request));
			vt.addElement(Preference.getCopyCode(request));
		}
		if (TRUE_STRING.equals(SQLComplex.fetchAcctYear(sqlId))) {
			vt.addElement(Preference.getAcctYear(request));
		}
	}

	/**
	 * Closes the result set, then the statement, logging and swallowing SQLExceptions so a close
	 * failure does not change the caller's result; null arguments are skipped.
	 */
	private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			log.debug(e.getLocalizedMessage());
		}
		try {
			if (ps != null) ps.close();
		} catch (SQLException e) {
			log.debug(e.getLocalizedMessage());
		}
	}
	
	  static class ReportValidateDetailQuery {
		/**
		 * Uses its own pooled connection, separate from the caller's, and releases it in finally
		 * even when the query throws. The assembled rows replace the empty tbody of the template,
		 * leaving msg empty for the caller to fill.
		 */
		static String detailQuery(String querySql, Vector vt)
				throws IllegalArgumentException, IllegalStateException,
				SQLException {
			String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
			
			Connection conn = ConnectionPool.get();
			try {
			SQLFetcher sf = new SQLFetcher(conn);
			sf.init(querySql, vt);
			conn.commit();
			String[][] result = sf.getResultAsArray();
			
			String temp = BaseRO.assemble(sf.getAllColumnName(), result);
			
			// Escapes backslashes and dollar signs, because replaceAll would otherwise read them in
			// the replacement text as escapes and group references.
			temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
				return xml.replaceAll("<tbody></tbody>", temp);
			} finally {
				ConnectionPool.release(conn);
			}
				
		}
		
	}

/**
 * 存储过程处理
 *
 */
	  static class ReportValidateProduceDeal {
		  //存储过程名称 和 索引号
		  static String execProduce(String proName, Vector vt, int type_id) throws SQLException {
			  // Returns the first column of the first row, or null when there is no row; a
			  // SQLException is logged and rethrown after the finally block has cleaned up.
			  String result=null;
			  String produceDealStr = getProduceDef(proName, vt, type_id);
			  Connection conn = null;
			  PreparedStatement ps = null;
			  ResultSet rs = null;
			  //存储过程处理了
			  if (produceDealStr != null) {
				  try {
					  conn = ConnectionPool.get();
					  ps = conn.prepareStatement(produceDealStr);
					  // Binds the same Vector that sized the placeholders, so the counts match;
					  // type_id is written into the SQL text instead of being bound.
					  DBOper.setSQLParam(ps, vt);
					  rs = ps.executeQuery();
					  if (rs.next()) {
						  result=rs.getString(1);
					  }
				  } catch (SQLException e) {
					  log.debug("存储过程" + proName + "有误");
					  e.printStackTrace();
					  throw e;
				  } finally {
					  closeQuietly(rs, ps);
					  ConnectionPool.release(conn);
				  }
			  }
			  return result;
		  }

		  /**
		   * 构造存储过程：exec proname ?,...,type_id
		   */
		  static String getProduceDef(String proName, Vector vt, int type_id) {
			  // Writes one placeholder per Vector element, each followed by a comma, then appends
			  // type_id literally. For example, three values, procedure p and type_id 5 give exec
			  // p ?,?,?,5, and an empty Vector gives exec p 5.
			  StringBuffer sb = new StringBuffer("exec ");
			  sb.append(proName + " ");
			  //参数逐个以占位符表示，逗号分隔
			  int len=vt.size();
			  for(int i=0;i<len;i++){
				  sb.append("?");
				  sb.append(",");
			  }
			  sb.append(type_id);
			  return sb.toString();
		  }
	  }

}
