/*
 * Runs lookup queries on pooled database connections and returns the rows as a String[][], and
 * separately builds browser script for a pair of linked select boxes. The constants are ready-made
 * queries, mostly code and name pairs from dictionary tables, meant to be passed to find. Both
 * find overloads go through visitDatabase, which borrows a connection, runs the query through
 * SQLFetcher, commits and hands the connection back to the pool. dynamicSelect does not touch the
 * database: it writes JavaScript arrays from a three-column table and a function that refills a
 * second select box from the first box's choice.
 */
package com.welvitix.base.util;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class SimpleSearch {

	/**
	 * The last_level = 'Y' filter keeps only leaf rows; the ALL_ variants run the same query
	 * without it.
	 */
	public static final String DICT_ACCT_DEPT = "select dept_code, dept_name " +
	    "from dict_acct_dept where dept_last_level = 'Y'";
	public static final String ALL_DICT_ACCT_DEPT = "select dept_code, dept_name from dict_acct_dept";
	public static final String DICT_COST_APP_PARA = "select app_para_code, app_para_desc " +
	    "from dict_cost_app_para";
	public static final String DICT_FIX_ASSET_DEPR_TYPE = "select fix_asset_depr_type_code, fix_asset_depr_type_name from dict_fix_asset_depr_type";
	public static final String DICT_LOGISTIC_SERVE = "select logistic_serve_code, logistic_serve_name " +
	    "from dict_logistic_serve";
	public static final String DICT_COST_SUBJ = "select cost_subj_code, cost_subj_name "+
      "from dict_cost_subj where last_level = 'Y'";
	public static final String ALL_DICT_COST_SUBJ = "select cost_subj_code, cost_subj_name from dict_cost_subj";
	public static final String DICT_COST_APP_DEPT_TYPE = "select app_dept_type_code, app_dept_type_name " +
	    "from dict_cost_app_dept_type";
	public static final String DICT_INCOME_SUBJ = "select income_subj_code, income_subj_name from dict_income_subj";
	/**
	 * Unlike the department queries above, this one also selects dept_last_level as a third column
	 * and applies no filter.
	 */
	public static final String ParaDeptsFixAsset = 
			  "select dept_code, dept_name,dept_last_level from dict_acct_dept";
  // 固定资产折旧类型编码
  public static final String FixAssetDeprTypeCode = "select fix_asset_depr_type_code,fix_asset_depr_type_name from dict_fix_asset_depr_type";
  //用户组信息 
  public static final String userGroup = "select group_id,group_name from vh_group";
  
  public static String[][] find(String sql) {
      return visitDatabase(sql, null);
  }
  	
	/**
	 * The single value is wrapped in a one-element Vector to serve as SQLFetcher's parameter list;
	 * the overload without it passes null.
	 */
	public static String[][] find(String sql, String param) {
		Vector vt = new Vector();
		vt.add(param);
	    return visitDatabase(sql, vt);
	}
	private static String[][] visitDatabase(String sql, Vector vt) {
	    Connection conn = null; 
		SQLFetcher sf = null;		
		try {
		    conn = ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(sql, vt);	
			// The query only reads, but the transaction is committed so the connection returns to
			// the pool without an open transaction.
			conn.commit();
		}
		catch (Exception e) {
			// Any failure, including one from commit, is rolled back and rethrown as an unchecked
			// IllegalStateException carrying only the original message; errors from the rollback
			// are swallowed.
			try { conn.rollback();} catch (SQLException e1) {}
			throw new IllegalStateException(e.getMessage());
		}
	    finally {
        	try {ConnectionPool.release(conn);} catch (Exception e) {}
	    }
	    // The rows are read from the fetcher after the connection has been released.
	    return sf.getResultAsArray();
	}	
/**
 * 动态生成下级选框
 * 例如输出单组下级选框：
 *   String[] SN = new String[]{"tenNo", "tenName", "tenAccout"};
 *   String[][] SV = {{"1", "上组1", "10"},
 *                    {"2", "上组2", "10"},
 *                    {"3", "上组3", "20"},
 *                    {"4", "上组4", "20"},
 *                    {"5", "上组5", "20"},
 *                    {"6", "下组1", "11"},
 *                    {"7", "下组2", "12"},
 *                    {"8", "下组3", "21"},
 *                    {"9", "下组4", "21"},
 *                   {"10", "上上组1", "100"}};
 *  or:
 *   String[][] SV = {{"1", "上组1", "10"},
 *                    {"2", "下组2", "10"},
 *                    {"3", "下上组3", "20"},
 *                    {"4", "上组4", "20"},
 *                    {"5", "上组5", "20"},
 *                    {"6", "下组1", "1"},
 *                    {"7", "下组2", "1"},
 *                    {"8", "下组3", "2"},
 *                    {"9", "下组4", "2"},
 *                   {"10", "上上组1", "100"}};
 * @param { 变量名 } 必须是三个数组名
 * @param { 若干条记录值,依次是主值，次主值，动态值 }
 * @param { 函数名 }
 * @param { 选框初始值 }
 */
  public static String dynamicSelect(String[] names, String[][] values, String function, String secoValue, boolean isInput) {
		// The three names are, in order, the JavaScript array names for the value column, the
		// display text column and the parent-key column.
		if (names == null || names.length != 3) {
		    throw new IllegalArgumentException("The argu names is error.");
		}
		StringBuffer out = new StringBuffer();
		// 生成数组
		out.append("<script language='javascript'>");
		// Only the first row is checked for three columns; with no rows no arrays are written and
		// the generated function just clears the second box.
		if (values != null && values.length >= 1 && values[0].length == 3) {
			out.append("\n  ");  out.append(names[0]);
			out.append(" = new Array(\n");
			for (int i=0; i<values.length; i++) {
			  out.append("    '"); out.append(values[i][0]); out.append("',\n");
			}
			// This replaces only the comma of the last ",\n", so for ids 1 and 2 the literal ends
			// with '2'); and is closed.
			out.replace(out.length()-2, out.length()-1, ");");
			
			out.append("\n  ");  out.append(names[1]);
			out.append(" = new Array(\n");
			for (int i=0; i<values.length; i++) {
			  out.append("    '"); out.append(values[i][1]); out.append("',\n");
			}
			out.replace(out.length()-2, out.length()-1, ");");
			
			out.append("\n  ");  out.append(names[2]);
			out.append(" = new Array(\n");
			for (int i=0; i<values.length; i++) {
			  out.append("    '"); out.append(values[i][2]); out.append("',\n");
			}
			out.replace(out.length()-2, out.length()-1, ");");
		}
		// 生成函数
		out.append("\n  function "); out.append(function);
		out.append("(main, seco) {\n");
		// When isInput is false the second box keeps one blank option at index 0; otherwise it is
		// emptied.
		if (!isInput) {
			out.append("    seco.options.length=1;\n    seco.options[0].text=\"\";\n    seco.options[0].value=\"\";\n");
		} else {
			out.append("    seco.options.length=0;\n");
		}
		if (values != null && values.length >= 1 && values[0].length == 3) {
			// Each row whose parent key equals the first box's selected value becomes an option;
			// with the first sample in the comment above, choosing 10 yields the rows with ids 1
			// and 2.
			out.append("    mainStr = main.options[main.selectedIndex].value;\n");
			out.append("    for (var i=0; i<"); out.append(names[0]);
			out.append(".length; i++) {\n");
			out.append("      if (mainStr==");  out.append(names[2]);
			out.append("[i]) {\n");
			out.append("        seco.options.length++;\n");
			out.append("        seco.options[seco.options.length-1].text=");
			                out.append(names[1]); out.append("[i];\n");
			out.append("        seco.options[seco.options.length-1].value="); 
			                out.append(names[0]); out.append("[i];\n");
			// The row whose value equals secoValue is preselected, compared as a JavaScript
			// string.
			out.append("        if (" + names[0] + "[i]=='"); out.append(secoValue); out.append("') seco.options[seco.options.length-1].selected=true;\n");
			out.append("      }\n");
			out.append("    }\n");
		}

		out.append("  }\n");
		out.append("</script>");
		return out.toString();
  }
  
  public static String dynamicSelect(String[] names, String[][] values, String function, String secoValue) {
    return dynamicSelect(names, values, function, secoValue, false);
  }
  
}
