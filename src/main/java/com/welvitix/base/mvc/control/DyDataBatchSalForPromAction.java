/*
 * Confirms a regular salary grade promotion for each employee in the requesting user's data range.
 * execute joins the user's range permission (a table list and a condition) with the condition
 * configured for change type 04. Database functions turn these into the from list and where clause
 * of a query for empids. For each employee with no evaluation row for the year before acct_year,
 * it inserts one, runs the confirmSlary procedure and then the formula calculation, and returns at
 * the first failure with a message in the XML reply. All steps share one pooled connection and
 * fetcher, with commits between steps.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.SalStand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Batch confirmation of the regular salary grade promotion for the employees in the user's data range.
 */

public class DyDataBatchSalForPromAction extends Action{
	@Override
	public String execute(HttpServletRequest request) {
		// Reply template; a result is reported by replacing the empty msg or error element.
		String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		BaseVO vo = new BaseVO(request);
	    vo.getNames();
	    vo.getAllValues();
		String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
		DyDataCheckSalAction dyDataCheckSalAction = new DyDataCheckSalAction();
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		Vector<Object> vt = new Vector<Object>();
		String userid = vo.get("userid");
		String acct_year = vo.get("acct_year");
		String evaluate_year="";
		if(acct_year != null && !"".equals(acct_year)) {
			// The evaluation year is acct_year minus one, e.g. "100" becomes "99"; when acct_year
			// is missing or empty, evaluate_year stays empty.
			evaluate_year =  String.valueOf(Integer.valueOf(acct_year).intValue()-1);
		} 
		// Index 0 holds the permitted table list and index 1 its condition; both are empty strings
		// when the lookup fails.
		String[] ret = GetDataRangePerm("hr_slr", userid, compCode, copyCode);
		String cond1 = ret[1];
		String list1 = ret[0];
		String list2 = "";
		String cond2 = "";
		// access condition and table list configured for change type 04
		String sql = "select cond,cond_list from hr_slr_change_cond where comp_code=? and copy_code=? and change_type='04'";
		try {
			Vector<Object> condParams = new Vector<Object>();
			condParams.add(compCode);
			condParams.add(copyCode);
			// Only the first configured row is used; a null result leaves both extras empty.
			String[][] rett = dyDataCheckSalAction.getResults(conn, sf, sql, condParams);
			if(rett != null) {
				cond2 = rett[0][0];
				list2 = rett[0][1];
			}
		}catch(Exception e) {
			ConnectionPool.release(conn);
			return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
		}
		String condsum = "";//combined where condition
		String listsum = "";//combined from list
		// When an extra condition exists, both conditions must hold, e.g. cond1 "a" and cond2 "b"
		// give "a and b"; tables are joined with a comma in the same way.
		if("".equals(cond2)) {
			condsum = cond1;
		}else {
			condsum = cond1 + " and " + cond2;
		}
		if("".equals(list2)) {
			listsum = list1;
		}else {
			listsum = list1 + "," + list2;
		}
		if(!"".equals(condsum)) {
			condsum = condsum.replace("'","''");//escape quotes for the string literal below
		}
		String cond = "";
		String list = "";
		// The single result cell of each function call becomes the where clause and the from list
		// of the empid query below.
		String condsql = "select dbo.getEndCond('" + condsum + "')";
		String listsql = "select dbo.getCondJoin('" + listsum + "')";
		try {
			String[][] ret1 = dyDataCheckSalAction.getResults(conn, sf, condsql, vt);
			String[][] ret2 = dyDataCheckSalAction.getResults(conn, sf, listsql, vt);
			if(ret1 != null) {
				cond = ret1[0][0];
			}
			if(ret2 != null) {
				list = ret2[0][0];
			}
		}catch(Exception e) {
			ConnectionPool.release(conn);
			return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
		}
		// With an empty cond, the query selects every empid in list.
		String empidsql = "select empid from " + list;
		if(!"".equals(cond)) {
			empidsql = empidsql + " where " + cond;
		}
		try {
			String[][] empidResult = dyDataCheckSalAction.getResults(conn, sf, empidsql, vt);
			if(empidResult != null) {
					for (int i = 0; i < empidResult.length; i++) {		
								String empid = empidResult[i][0];
								// Employees who already have an evaluation row for evaluate_year
								// are skipped, so a rerun leaves them alone.
								String isExistSql = "select count(*) from hr_emp_evaluate where empid=? and evaluate_year='"+ evaluate_year + "'";
								Vector<Object> empParams = new Vector<Object>();
								empParams.add(empid);
								String[][] ret2 = dyDataCheckSalAction.getResults(conn, sf, isExistSql, empParams);
								if (ret2 != null) {
									int cou = Integer.valueOf(ret2[0][0]);
									if(cou == 0) {
										// The new evaluation row gets evaluate '02' and is
										// committed before the procedure call.
										String insertEvaluateSql = "insert hr_emp_evaluate (empid,evaluate_year,evaluate) values (?," 
											+ evaluate_year + ",'02')";
										dyDataCheckSalAction.getResults(conn, sf, insertEvaluateSql, empParams);
										conn.commit();
										// confirm the salary standard through the stored procedure
										Vector<Object> procParams = new Vector<Object>();
										procParams.add(String.valueOf(userid));
										procParams.add(compCode);
										procParams.add(copyCode);
										procParams.add(empid);
										// The procedure puts its result text into an output
										// variable, and the final select returns it as the single
										// cell compared below.
										String tempsql = "DECLARE @returnvalue varchar(8000) \n exec confirmSlary ?,?,?,?,'正常晋升薪级',@retnstr=@returnvalue OUTPUT \n select @returnvalue";
										try {
											String[][] retTemp = dyDataCheckSalAction.getResults(conn, sf, tempsql, procParams);
											conn.commit();
											// Any text other than the expected success text counts
											// as a failure: the new evaluation row is deleted, and
											// the reply carries the employee's name and the
											// procedure's text. Employees handled earlier keep
											// their committed changes.
											if(!"核定工资成功".equals(retTemp[0][0])){
												// undo the evaluation record and report the failing employee
												String deletesql = "delete from hr_emp_evaluate where empid = ? and evaluate_year = '" + evaluate_year + "'";
												dyDataCheckSalAction.getResults(conn, sf, deletesql, empParams);
												String empnamesql = "select emp_name from sys_emp where empid = ?";
												String[][] emp = dyDataCheckSalAction.getResults(conn, sf, empnamesql, empParams);
												conn.commit();
												String empname = "";
												if(emp != null) {
													empname = emp[0][0];
												}
												return xml.replaceAll("<msg/>","<msg>出错人员姓名:"+empname+";"+retTemp[0][0]+"</msg>");
											}else{
												SalStand salStand=new SalStand(userid,empid,compCode,copyCode);
												String tempResult=salStand.calculateAfterUserFormulaValue(); //formula calculation
												
												// A null result from the formula calculation counts
												// as success; any other text than the success text
												// ends the batch.
												if(tempResult!=null&&!"成功".equals(tempResult)){
													return xml.replaceAll("<msg/>","<msg>"+"核定工资失败,工资标准、津补贴、公式计算有误"+"</msg>");
												}
											}
										}catch(SQLException ex) {
											// SQLUtils builds the text that replaces the whole
											// error element.
											return xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
										}catch(Exception e) {
											return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>"); 		
										}
									}
								}
					}
					// Reached after the loop when each selected employee was either skipped or
					// confirmed.
					conn.commit();
					return xml.replaceAll("<msg/>","<msg>操作成功</msg>");
			}
		}catch(Exception e) {
			return xml.replaceAll("<error/>","<error>"+e.getMessage()+"</error>");
		}finally {
		 	ConnectionPool.release(conn);
		}
	// Reached only when the empid query returns null.
	return null;
	
	}
	  /**
	   * Runs the given sql on the fetcher and returns the result rows.
	   */
	  public String[][] getResults(Connection conn,SQLFetcher sf,String sql,Vector<Object> vt) throws Exception {
	    // Runs sql with the bound parameters on the caller's fetcher; exceptions propagate, and
	    // the caller keeps ownership of the connection.
	    try {
	      sf.init(sql, vt);
	      return sf.getResultAsArray();
	    }catch(SQLException ex) {
	      throw ex;
	    }
	  }
	
	  /**
		 * Reads the data range permission of the user for a table.
		 * @param table_id table whose permission is read
		 * @param user_id user id
		 * @param comp_code company code
		 * @param copy_code copy code
		 * @return the first result row, or two empty strings on failure
		 */

		private String[] GetDataRangePerm(String table_id,String user_id,String comp_code,String copy_code) {
			// The query text is looked up by key and bound with table, user, company and copy in
			// that order.
			String sql = SQLComplex.fetch("hr_GetDataRangePermBak");
			Vector<String> vt = new Vector<String>();
			vt.add(table_id);
			vt.add(user_id);
			vt.add(comp_code);
			vt.add(copy_code);
			try {
				// A null result throws when indexed here, so it also ends in the two empty
				// strings.
				String[][] res = getResultsMethod(sql,vt);
			    return res[0];
			}catch(Exception e) {
				return new String[]{"",""};
			}
			
		}

		  /**
		   * Runs sql on its own pooled connection, which is released on every path; an
		   * SQLException yields null instead of being thrown.
		   */
		  private String[][] getResultsMethod(String sql,Vector<String> vt) throws Exception {
			    Connection conn = ConnectionPool.get();
			    SQLFetcher sf = new SQLFetcher(conn);
			    try {
			      sf.init(sql,vt);
			      return sf.getResultAsArray();
			    }catch(SQLException ex) {
			    	return null;
			    }
			    finally {
			      ConnectionPool.release(conn);
			    }
			  }
}
