/*
 * Keeps static budget settings and reads per-user values from the HTTP session. The accounting
 * start day is shared by all threads and is read and written under the class lock.
 * acctMonthBetweenDay combines session codes with a period lookup to return a month's begin and
 * end dates as yyyy-mm-dd text.
 */
package com.welvitix.hbos.budg;

import com.welvitix.base.exception.AppException;
import com.welvitix.base.exception.SysException;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * @remark 系统参数对象
 * 
 */
public class SysPara {
	
	/**
	 * @remark 账务处理开始日
	 */
	private static int acctStartDay = 1;

	/**
	 * @remark 设置账务起始日
	 * @param input_startDay
	 *            账务起始日(int)
	 * @return 无
	 */
	public static synchronized void setAcctStartDay(int input_startDay) {
		acctStartDay = input_startDay;
	}

	/**
	 * @remark 获取账务处理起始日
	 * @param 无
	 * @return acctStartDay 账务起始日(int)
	 */
	public static synchronized int getAcctStartDay() {
		return acctStartDay;
	}
	
	/**
	 * 根据会计月份获取该会计月份的起始结束时间
	 * @param year_month
	 * @return String[] = {voucher_date1,voucher_date2}
	 */
	public static String[] acctMonthBetweenDay(HttpServletRequest request,String year_month) throws AppException {
		int day = 1;
		Connection conn = null;
		SQLFetcher sf = null;
		String sql = " select top 1 convert(nvarchar(10), begin_date, 120), convert(nvarchar(10), end_date, 120) from acct_year_period ";
		sql = sql + " where comp_code = ? and copy_code = ?";
		// Style 120 conversion gives yyyy-mm-dd text. The period is matched on the year and month
		// columns concatenated, so year_month must be both values joined with no separator.
		sql = sql + " and acct_year + acct_month = ?";
		Vector params = new Vector();
		// String.valueOf binds a missing session attribute as the text "null".
		params.addElement(String.valueOf(request.getSession().getAttribute("CompCode")));
		params.addElement(String.valueOf(request.getSession().getAttribute("CopyCode")));
		params.addElement(String.valueOf(year_month));
		String[] result = null;
		try {
			conn = ConnectionPool.get();
	        sf = new SQLFetcher(conn);
	        sf.init(sql, params);
			conn.commit();
			result = sf.getResultAsArray()[0];
		} catch (Exception e) {
			System.out.println(e);
			// Every failure is printed and wrapped in SysException, and the finally block still
			// returns the connection to the pool.
			throw new SysException(e);
		} finally {
			ConnectionPool.release(conn);
		}
		return result;
	}

	private static String addOneMonth(String date) throws AppException {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(Date.valueOf(date));
			// Calendar.add clamps the day, so a 31st moved into a 30-day month becomes the 30th. A
			// string that Date.valueOf rejects surfaces as AppException.
			cal.add(Calendar.MONTH, 1);
			return new Date(cal.getTimeInMillis()).toString();
		} catch (Exception ex) {
			throw new AppException("日期非法");
		}
	}

	private static String subOneMonth(String date) throws AppException {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(Date.valueOf(date));
			cal.add(Calendar.MONTH, -1);
			return new Date(cal.getTimeInMillis()).toString();
		} catch (Exception ex) {
			throw new AppException("日期非法");
		}
	}
	
	/**
	 * 进行session中获取用户编号
	 * @param request
	 */
	public static String getEmp_id(HttpServletRequest request) throws AppException {
		try {
			// With no session, getSession(false) yields null, so the resulting exception becomes a
			// re-login AppException.
			return (String) request.getSession(false).getAttribute("empCode");
		} catch (Exception e) {
			throw new AppException("请重新登录");
		}
	}
	
	public static void main(String[] args) throws AppException {
		
	}
	
}
