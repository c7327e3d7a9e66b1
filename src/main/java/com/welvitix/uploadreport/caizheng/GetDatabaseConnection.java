/*
 * Hands out JDBC connections either from DataBaseInfo's s_ settings or from ConnectionPool.
 * Failures are logged and returned as null.
 */
package com.welvitix.uploadreport.caizheng;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

public class GetDatabaseConnection  {
	
	/**
	 * The logger is registered under BaseVO's category, so these messages appear there.
	 */
	private static Logger LOG = Logger.getLogger(BaseVO.class);
	public GetDatabaseConnection(){
		}
	/**
	 * Loads the driver by name, then opens a new connection from the current s_ settings on each
	 * call. It returns null after logging on any failure, and the caller owns closing the result.
	 */
	public  Connection getS_Conn()
	 {
		Connection conn = null;
	 	try {
	 		Class.forName(DataBaseInfo.getS_driverClass());
	 		String url=DataBaseInfo.getS_dbUrl();
	 		conn = DriverManager.getConnection(url, DataBaseInfo.getS_user(),DataBaseInfo.getS_password());
	 		return conn;
	 	}
	 	catch (Exception e) {
	 		conn = null;
	 		LOG.error("在连接["+DataBaseInfo.getS_dbUrl()+"]时出现"+e.toString()+"错误！");
	 		return null;
	 	}
	 }
	/**
	 * Static. It returns whatever ConnectionPool.get gives, or null with an error logged if that
	 * call throws.
	 */
	public static  Connection geto_Conn()
	 {
		Connection conn = null;
	 	try {
	 		conn =ConnectionPool.get();
	 		return conn;
	 	}
	 	catch (Exception e) {
	 		conn = null;
	 		LOG.error("在连接["+DataBaseInfo.getO_dbUrl()+"]时出现"+e.toString()+"错误！");
	 		return null;
	 	}
	 }
	

}
