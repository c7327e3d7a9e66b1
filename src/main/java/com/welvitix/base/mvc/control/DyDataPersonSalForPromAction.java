/*
 * Confirms a promoted employee's salary by running the confirmSlary procedure for the submitted
 * userid and empid with the unit and copy codes, then commits. When the procedure reports success,
 * SalStand recalculates the salary and the XML reply says whether that recalculation worked. Any
 * other procedure text is returned as the message, and exceptions fill the error tag.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;
import com.welvitix.hbos.hr.SalStand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 晋升确认处理CONTROL
 */
public class DyDataPersonSalForPromAction extends Action {
	public DyDataPersonSalForPromAction() {
	}

	public String execute(HttpServletRequest request) {
		String xml = "<?xml version='1.0' encoding='GBK'?><root>"
				+ "<msg/><error/>" + "<record><total/></record>"
				+ "<activeHead/><thead/><tbody></tbody></root>";
		BaseVO vo = new BaseVO(request);
		vo.getNames();
		vo.getAllValues();
		
		String compCode = Preference.getUnitCode(request);
		String copyCode = Preference.getCopyCode(request);
		
    	DyDataCheckSalAction dyDataCheckSalAction=new DyDataCheckSalAction();
		Connection conn=ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		Vector<Object> temp=new Vector<Object>();
		String userid=vo.get("userid");
		String empid=vo.get("empid");
		// The procedure returns its text through the output parameter, and the final select turns
		// it into the single result cell read below.
		String tempsql="DECLARE @returnvalue varchar(8000) \n exec confirmSlary ?,?,?,?,'正常晋升薪级',@retnstr=@returnvalue OUTPUT \n select @returnvalue";
		temp.add(userid);
		temp.add(compCode);
		temp.add(copyCode);
		temp.add(empid);
    try{
			String[][] ret = dyDataCheckSalAction.getResults(conn, sf, tempsql, temp);
			// The procedure's work is committed before the recalculation, so a later calculation
			// failure does not undo it.
			conn.commit();
			// Only the exact success text leads to the recalculation; any other text goes back to
			// the user as the message.
			if("核定工资成功".equals(ret[0][0]))
			{
				SalStand salStand=new SalStand(userid,empid,compCode,copyCode);
				String tempResult=salStand.calculateAfterUserFormulaValue();
				if(tempResult!=null&&"成功".equals(tempResult))
				{
					return xml.replaceAll("<msg/>","<msg>核定工资成功</msg>");
				}
				else
				{
					return xml.replaceAll("<msg/>","<msg>核定工资失败,工资标准、津补贴、公式计算有误</msg>");
				}
			}
			else
			{
			return xml.replaceAll("<msg/>","<msg>"+ret[0][0]+"</msg>");
			}
  
	  }catch (SQLException ex) {
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}catch(Exception e)
		{
			// Other failures, including ones from the recalculation, put the exception message in
			// the error tag.
			return xml.replaceAll("<error/>", "<error>" + e.getMessage()+"</error>");
		}finally {
			ConnectionPool.release(conn);
		}
  }
	
  /**
   * Runs a query with bind values and returns all rows as an array; an SQLException goes back to
   * the caller.
   */
  public String[][] getResults(Connection conn, SQLFetcher sf, String sql,
			Vector<Object> vt) throws Exception {
		try {
			sf.init(sql, vt);
			return sf.getResultAsArray();
		} catch (SQLException ex) {
			throw ex;
		}
	}



}
