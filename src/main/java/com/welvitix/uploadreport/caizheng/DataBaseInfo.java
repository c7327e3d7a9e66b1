/*
 * Holds process-wide connection and template settings in public static fields. There are two
 * connection groups, prefixed s_ and o_, and three jsp_ paths, each with a static getter and
 * setter. There is no synchronization or validation, so every caller shares one copy and the last
 * write wins. Direct field writes bypass the setters entirely.
 */
package com.welvitix.uploadreport.caizheng;

public class DataBaseInfo {
	public static String getO_dbUrl() {
		return o_dbUrl;
	}

	public static void setO_dbUrl(String url) {
		o_dbUrl = url;
	}

	public static String getO_driverClass() {
		return o_driverClass;
	}

	public static void setO_driverClass(String driverClass) {
		o_driverClass = driverClass;
	}

	public static String getO_password() {
		return o_password;
	}

	public static void setO_password(String o_password) {
		DataBaseInfo.o_password = o_password;
	}

	public static String getO_user() {
		return o_user;
	}

	public static void setO_user(String o_user) {
		DataBaseInfo.o_user = o_user;
	}

	/**
	 * Reads the static field at call time, so it reflects the latest setter call or direct
	 * assignment.
	 */
	public static String getS_dbUrl() {
		return s_dbUrl;
	}

	public static void setS_dbUrl(String url) {
		s_dbUrl = url;
	}

	public static String getS_driverClass() {
		return s_driverClass;
	}

	public static void setS_driverClass(String driverClass) {
		s_driverClass = driverClass;
	}

	public static String getS_password() {
		return s_password;
	}

	public static void setS_password(String s_password) {
		DataBaseInfo.s_password = s_password;
	}

	public static String getS_user() {
		return s_user;
	}

	public static void setS_user(String s_user) {
		DataBaseInfo.s_user = s_user;
	}
	
	public static String getJsp_TempletFile() {
		return jsp_TempletFile;
	}

	public static void setJsp_TempletFile(String jsp_TempletFile) {
		DataBaseInfo.jsp_TempletFile = jsp_TempletFile;
	}

	public static String getJsp_zipPath() {
		return jsp_zipPath;
	}

	public static void setJsp_zipPath(String jsp_zipPath) {
		DataBaseInfo.jsp_zipPath = jsp_zipPath;
	}

	public static String getJsp_Source_File() {
		return jsp_Source_File;
	}

	public static void setJsp_Source_File(String jsp_Source_File) {
		DataBaseInfo.jsp_Source_File = jsp_Source_File;
	}
	//目标数据源（非ODBC方式）
	public static String  s_driverClass ="oracle.jdbc.driver.OracleDriver";
	/**
	 * The s_ group starts with Oracle thin-driver settings. DBPramConfigure overwrites driver,
	 * URL, user and password with ODBC values.
	 */
	public static String  s_dbUrl       ="jdbc:oracle:thin:@203.0.113.12:1521:orawsj";
	public static String  s_user        ="system";
	public static String  s_password    ="";
	//源数据源
	public static String 	o_driverClass="";
	/**
	 * GetDatabaseConnection.geto_Conn reads o_dbUrl only for its error message; that connection
	 * comes from ConnectionPool.
	 */
	public static String 	o_dbUrl      ="";
	public static String  o_user       ="";
	public static String  o_password   ="";
	
	//jsp获取模板信息
	public static String  jsp_TempletFile   ="";
	public static String  jsp_zipPath	     ="";
	/**
	 * Must be set before DBPramConfigure runs, because its value is copied into s_dbUrl at that
	 * point.
	 */
	public static String  jsp_Source_File  ="";
	

}
