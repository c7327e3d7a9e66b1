/*
 * Holds one point in time in a Calendar and reads it back as fields, milliseconds, a Timestamp, a
 * Date or a dash-joined string. The value comes from the current moment, a Date, or a string of
 * three or six numbers split by '-' or '/'. setDate checks those numbers before writing them into
 * the Calendar, and it records how many there were, which later picks the toString format. getDate
 * only works after setERPDateType has been called.
 */
package com.welvitix.base.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class VHDate {
	public final static int FULL = 0; //yyyy-mm-dd-hh-MM-ss
	public final static int SHORT = 1; //yyyy-mm-dd

	private Calendar calendar;
	/**
	 * Token count from the last setDate (3 or 6). It stays 0 if the object was never set from a
	 * string, and then toString uses the full form.
	 */
	private int stringLength = 0;	
	private boolean dateType = false; // true时才允许通过getDate获取Date

	/** 默认构造方法 */
	public VHDate() {
		calendar = Calendar.getInstance();
	}

	public VHDate(Date date) {
		if (date == null)
			throw new IllegalArgumentException("参数date不能为null!");

		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}

	public VHDate(String s) {
		// Starts from the current moment so the Calendar exists before setDate overwrites its
		// fields; a malformed string throws from here.
		this();
		setDate(s);
	}
	  
  /**
   * 设置ERP返回类型
   */
	public void setERPDateType(){
		dateType = true;
	}
	
	public boolean isERPDateType() {
		return dateType;
	}
	
	/**
	 * 返回ERP的date类型
	 * @return Date
	 */	  
	public Date getDate(){
		// Tied to dateType: without an earlier setERPDateType call this throws
		// IllegalStateException, even though the Calendar already holds a value.
		if(!dateType)
			throw new IllegalStateException("如果要获得date类型请先设置返回ERPdate类型，即请调用setERPDateType（）方法"); 
		return calendar.getTime();
	}

	/**
	 * 获得日期的时间戳
	 * @return Timestamp 日期的时间戳
	 */
	public Timestamp getTimestamp(){
		return new Timestamp(toMilliSecond());
	}

	/**
	 * 获取Calendar对象
	 * @return Calendar 
	 */
	private Calendar getCalendar() {
		return calendar;
	}

	/**
	 * 比较日期大小
	 * @param s 要比较的日期
	 * @return int 返回当前日期，小于、等于、大于参数日期，分别返回-1,0,1
	 */
	public int  compareTo(String s) {
		if (s==null)
			throw new IllegalArgumentException("日期字符串不能为空");
		
		// The argument is parsed by the same rules as setDate, so a malformed string throws
		// instead of comparing; the result is Date.compareTo of the two instants.
		VHDate other = new VHDate();
		other.setDate(s);
		Date date1 = calendar.getTime();
		Date date2 = other.getCalendar().getTime();

		return date1.compareTo(date2);
	}

	/** 设置日期 */
	public void setDate(String s) {
		if (s==null) 
			throw new IllegalArgumentException("日期字符串不能为空");

		String sDate = s;
		StringTokenizer st = null;

		// The separator is whichever of '-' or '/' appears after the first character, with dash
		// checked first. If both are present only '-' splits, so a token that keeps a '/' fails
		// parseInt.
		if (sDate.indexOf("-")>0) {
			st = new StringTokenizer(sDate, "-");
		} else if (sDate.indexOf("/")>0) {
			st = new StringTokenizer(sDate, "/");
		} else {
			throw new IllegalArgumentException("日期字符串格式不正确，格式必须是\"年-月-日\"或者是\"年-月-日-小时-分钟-秒\"。");
		}		
		// StringTokenizer returns no empty tokens, so doubled separators count as one.
		int length = st.countTokens();
		stringLength = length;

		if (length != 3 && length != 6) {
			throw new IllegalArgumentException("日期字符串格式不正确，格式必须是\"年-月-日\"或者是\"年-月-日-小时-分钟-秒\"。");
		}

		int[] iDate = new int[length];
		int i = 0;
		while (st.hasMoreTokens()) { 
			sDate = st.nextToken(); 
			// A non-numeric token throws NumberFormatException, which propagates to the caller.
			iDate[i] = Integer.parseInt(sDate);  
			i++;
		}

		if (iDate[1] > 12 ) {
			throw new IllegalArgumentException("您设置的月份不正确，不能大于12");
		}

		int year = iDate[0];
		int month = iDate[1];
		int day = iDate[2];

    // 闰年判断条件:年份能被4整除 并且 是年份不能被100整除，或者被400整除
		// Java中，param1?param2:param3表达式的结果，如果param为true则结果为param2，否则为param3
		boolean leap = ((year%4)==0) ? ( ((year%100)!=0) ? true : (((year%400)==0)? true : false) ) : false;

		if (leap && month==2 && day>29) throw new IllegalArgumentException("今年是闰年，2月的天数不能大于29");
		if (!leap && month==2 && day>28) throw new IllegalArgumentException("这个月是2月，天数不能大于28");
		if ((month==1 || month==3 || month==5 || month==7 || month==8 || month==10 || month==12) && day>31) throw new IllegalArgumentException("这个月是大月，天数不能大于31");
		if ((month==4 || month==6 || month==9 || month==11) && day>30) throw new IllegalArgumentException("这个月是小月，天数不能大于30");
		
		// Calendar months are zero-based, hence month-1; the time fields are zeroed so a
		// three-part string means midnight.
		calendar.set(iDate[0], iDate[1]-1, iDate[2], 0, 0, 0);
		// 清除毫秒，保证相同日期字符串比较结果相等
		calendar.set(Calendar.MILLISECOND, 0);

		// 有具体时间的情况
		if (length==6) {
			if (iDate[3]>=24) throw new IllegalArgumentException("您设置的时间不正确，小时它不能大于等于24");
			if (iDate[4]>=60) throw new IllegalArgumentException("您设置的时间不正确，分钟它不能大于等于60");
			if (iDate[5]>=60) throw new IllegalArgumentException("您设置的时间不正确，秒它不能大于等于60");

			// This set call leaves MILLISECOND untouched, so the zero set above still holds for
			// six-part strings.
			calendar.set(iDate[0], iDate[1]-1, iDate[2], iDate[3], iDate[4], iDate[5]);
		}
	}

	/**
	* 返回日期的显示字符串
	* @return String 以三段设置时为 yyyy-mm-dd，否则为 yyyy-mm-dd-hh-mm-ss
	*/
	public String toString() {
		String s = "";
		// Fields print without zero padding, so month 3 shows as 3, not 03. The output text can
		// therefore differ from the string that was parsed.
		if (stringLength==3)  //显示简短型的日期，格式是yyyy-mm-dd
			s = getYear()+"-"+getMonth()+"-"+getDay();
		else //显示完整型的日期，格式是yyyy-mm-dd-hh-mm-ss
			s = getYear()+"-"+getMonth()+"-"+getDay()+"-"+getHour()+"-"+getMinute()+"-"+getSecond();

		return s;
	}

	/**
	* 返回日期的显示字符串
	* @return String style为SHORT时为 yyyy-mm-dd，否则为 yyyy-mm-dd-hh-mm-ss
	*/
	public String toString(int style) {
		String s = "";
		if (style==SHORT) { //显示简短型的日期，格式是yyyy-mm-dd。
			s = getYear()+"-"+getMonth()+"-"+getDay();
		} else {  //显示完整型的日期，格式是yyyy-mm-dd-hh-mm-ss
			s = getYear()+"-"+getMonth()+"-"+getDay()+"-"+getHour()+"-"+getMinute()+"-"+getSecond();
		}
		return s;
	}

	/**
	* 返回毫秒数
	* @return long 从1970年1月1日00:00:00到当前时间的毫秒数。
	*/
	public long toMilliSecond() {
		Date date = calendar.getTime();
		return date.getTime();
	}

	/** 返回年份 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** 返回月份 */
	public int getMonth() {
		// Adds 1 because Calendar.MONTH counts the first month as 0.
		return (calendar.get(Calendar.MONTH)+1);
	}

	/** 返回小时 */
	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/** 返回分钟 */
	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	/** 返回秒 */
	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/** 返回天 */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
}
