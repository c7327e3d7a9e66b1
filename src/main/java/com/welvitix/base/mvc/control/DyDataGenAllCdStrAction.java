/*
 * Regenerates code strings for every table whose sys_table row has an hr_kind_id, passing each
 * table_id with the XML template to DyDataGenCurCdStrAction.createCodeStr. Only the last table's
 * result is returned. An empty, null or "null" result, including when no table matches, becomes an
 * error.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DyDataGenAllCdStrAction extends Action {


	public DyDataGenAllCdStrAction() {
	}

	public String execute(HttpServletRequest req) {
		String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";

		DyDataGenCurCdStrAction dyDataGenCurCdStrAction = new DyDataGenCurCdStrAction();
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		Vector<String> temp = new Vector<String>();
		String sql = "select table_id from sys_table where hr_kind_id is not null";

		String returnstr = "";

		try {
			sf.init(sql, temp);
			String[][] tt = sf.getResultAsArray();
			// returnstr is overwritten on each pass, so earlier tables' results are discarded. The
			// listing connection stays held during these calls.
			for(int i=0;i<tt.length;i++){
				returnstr = dyDataGenCurCdStrAction.createCodeStr(tt[i][0],xml);
			}

		} catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}

		if(returnstr==null || ("").equals(returnstr) ||("null").equals(returnstr))
			return xml.replaceAll("<error/>","<error>操作失败</error>");
		return returnstr;
	}

}
