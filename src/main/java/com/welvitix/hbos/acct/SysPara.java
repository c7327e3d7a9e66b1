/*
 * Static helpers for accounting requests. They hold a shared start-day setting, look up period
 * dates for a year-month, shift dates by one month and read the logged-in employee code from the
 * session.
 */
package com.welvitix.hbos.acct;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

public class SysPara 
{
	/**
	 * Shared by all callers; both accessors synchronize on the class.
	 */
	private static int acctStartDay = 1;
	
	public static synchronized void setAcctStartDay(int day)
	{
		acctStartDay = day;
	}

	public static synchronized int getAcctStartDay()
	{
		return acctStartDay;
	}	
	
	/**
	 * Returns the begin and end dates, as yyyy-mm-dd text, of the first acct_year_period row for
	 * the session's CompCode and CopyCode whose acct_year + acct_month equals year_month. Any
	 * failure, including no row, is thrown as SysException.
	 */
	public static String[] acctMonthBetweenDay(HttpServletRequest request, String year_month) throws AppException 
	{
		int day = 1;
		Connection conn = null;
		SQLFetcher sf = null;
		String sql = " select top 1 convert(nvarchar(10), begin_date, 120), convert(nvarchar(10), end_date, 120) from acct_year_period ";
		sql += " where comp_code = '"+ request.getSession().getAttribute("CompCode") +"' and copy_code = '"+ request.getSession().getAttribute("CopyCode") +"'" ;
		// quotes are doubled so the value stays inside the SQL string literal
		sql += " and acct_year + acct_month = '" + (year_month == null ? null : year_month.replace("'", "''")) + "'" ;
		String[] result = null;
		try 
		{
			conn = ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(sql, null);
			conn.commit();
			result = sf.getResultAsArray()[0];			
		}catch (Exception e) 
		{
			System.out.println(e);
			throw new SysException(e);
		}finally 
		{
			ConnectionPool.release(conn);
		}
		return result;
	}
	

	
	private static String addOneMonth(String date) throws AppException
	{
		try
		{
			// Date.valueOf needs yyyy-mm-dd input, and Calendar clamps the day, so 2014-01-31
			// becomes 2014-02-28. Bad input throws AppException.
			Calendar cal = Calendar.getInstance();
			cal.setTime(Date.valueOf(date));
			cal.add(Calendar.MONTH, 1);
			return new Date(cal.getTimeInMillis()).toString();
		}catch (Exception ex) 
		{
			throw new AppException("日期非法");
		}
	}

	private static String subOneMonth(String date) throws AppException
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(Date.valueOf(date));
			cal.add(Calendar.MONTH, -1);
			return new Date(cal.getTimeInMillis()).toString();
		}catch (Exception ex) 
		{
			throw new AppException("日期非法");
		}		
	}
	
	public static String getEmp_id(HttpServletRequest request) throws AppException
	{
		try{
			// getSession(false) gives null when there is no session, and the resulting exception
			// becomes an AppException asking for a new login. A session without empCode returns
			// null.
			return (String)request.getSession(false).getAttribute("empCode");
		}catch(Exception e){
			throw new AppException("请重新登录");
		}
	}
	
	public static void main(String[] args) throws AppException
	{
	}
	
}
