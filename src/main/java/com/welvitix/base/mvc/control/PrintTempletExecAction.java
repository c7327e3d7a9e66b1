/*
 * Runs a stored SQL template chosen by the request's sql_code value and returns the result rows
 * inside a fixed XML reply. execSql reads the template's head text and SQL text, and builds the
 * bound values with buildSqlParams and the statement with buildSqlStatement from the same
 * template. Both are then handed to SQLFetcher, which builds the tbody XML. The two builders must
 * agree, so that each :name: placeholder becomes one ? and supplies one value, in order of
 * appearance.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PrintTempletExecAction extends Action {

	private static Logger log = Logger.getLogger(PrintTempletExecAction.class);
	

	public String execute(HttpServletRequest request) {
		return execSql(new BaseVO(request));
	}
	
	private String execSql(BaseVO value){
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		List list=null;
		String sqlStatement="";
		Document doc = value.getDocument();
		String sqlCode="";
		NodeList nodes = doc.getElementsByTagName("sql_code");
		// The request document must contain a sql_code element.
		if(nodes.getLength()<=0){ //false param
			return xml.replaceAll("<error/>", "<error>没有获得有效的SQL_CODE业务代码！</error>");
		}
		String[] values = value.getAllValues();
		String[] names = value.getNames();
		Vector vt = new Vector();
		// If sql_code appears more than once among the names, the last value is used.
		for(int i = 0; i < values.length; i++)
		{
			if(names[i].equals("sql_code")){ // 获得sql模板业务代码
				sqlCode = values[i];
			}
		}
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		sf.setBuildXml(true);
		try{
			list = getSqlTemplet(conn, sqlCode);
			// Null means no template row matched the code.
			if(list==null){
				return xml.replaceAll("<error/>", "<error>请配置SQL模板语句！</error>");
			}
			// Index 0 holds head_count, which is put verbatim into thead, and index 1 holds
			// sql_Text.
			vt.addAll(buildSqlParams(list.get(1).toString(),names,values));
			sqlStatement = buildSqlStatement(list.get(1).toString(),names,values); // 组装sql语句
			sf.init(sqlStatement,vt); //执行sql模板语句
			// Commits the work done by the template statement before the built XML is read.
			conn.commit();
			String temp = sf.getBuildedXmlString();  //转义$以便作为替换串使用
			// Backslashes and dollar signs are escaped because replaceFirst treats them as escapes and
			// group references in the replacement.
			temp = temp.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
			return xml.replaceFirst("<tbody></tbody>", temp).replaceAll("<thead/>", "<thead>"+list.get(0)+"</thead>");
		}catch(SQLException e){
			// SQL errors are converted into the text that replaces the empty error element.
			return xml.replaceAll("<error/>",SQLUtils.convertSQLException(e));
		}finally{
			// The connection is returned to the pool on every path, including the early return
			// inside the try.
			ConnectionPool.release(conn);
		}
	}	
	
	/**
	 * 通过sql模板业务代码提取sql模板
	 * 
	 * @param conn java.sql.Connection
	 * @param sqlCode String
	 * @exception java.sql.SQLException
	 * @return List
	 */
	private List getSqlTemplet(Connection conn,String sqlCode) throws SQLException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// "top 1" limits the lookup to a single row; the method returns [head_count, sql_Text], or
		// null when no row matches.
		String sql = "select top 1 head_count,sql_Text from sys_prn_templet where sql_code = ?";
		String sqlTemplet = "";
		String headCount="";
		List list = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1,sqlCode);
			ps.execute();
			rs = ps.getResultSet();
			while(rs.next()){
				list = new ArrayList();
				list.add(rs.getString(1));
				list.add(rs.getString(2));
			}
			return list;
		}catch(SQLException e){
			log.info("提取sql模板语句错误！"+e.getMessage());
			throw e;
		}finally{
			if(ps != null){
				ps.close();
				ps = null;
			}
		}
	}

	private String buildSqlStatement(String sqlTemplet,String[] names,String[] values){
			Vector children=null;
			try{
				children = new Vector();
				for(int i=0;i<names.length;i++){
					// Pattern.quote keeps characters in a name from acting as regex syntax. A
					// placeholder wrapped in single quotes is replaced together with its quotes,
					// so ':name:' becomes an unquoted ? parameter.
					String placeholder = Pattern.quote(":" + names[i] + ":");
					sqlTemplet = sqlTemplet.replaceAll("'" + placeholder + "'|" + placeholder, "?");
				}
		} catch (Exception e) {
			log.info("组装打印模板语句错误！"+e.getMessage());
		}
		return sqlTemplet;
	}	

	private Vector buildSqlParams(String sqlTemplet,String[] names,String[] values){
		Vector params = new Vector();
		int pos = 0;
		while(true){
			int next = -1;
			int idx = -1;
			for(int i=0;i<names.length;i++){
				// Picks the earliest placeholder after pos, and ties go to the earlier name; pos
				// then moves past ":name:", which is the name length + 2. For example, "a=:x: and
				// b=:y:" yields the x value and then the y value.
				int p = sqlTemplet.indexOf(":" + names[i] + ":", pos);
				if(p != -1 && (next == -1 || p < next)){
					next = p;
					idx = i;
				}
			}
			if(idx == -1){
				break;
			}
			params.addElement(values[idx]);
			pos = next + names[idx].length() + 2;
		}
		return params;
	}
}
