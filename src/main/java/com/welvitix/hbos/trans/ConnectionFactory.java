/*
 * Opens a new JDBC connection on each call from the driver class, URL, user and password given at
 * construction. It returns null rather than throwing when a setting is missing, the driver class
 * cannot be loaded or the connect fails. toString prints the settings with the password masked.
 */
package com.welvitix.hbos.trans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * <p>Description: 创建数据库连接的工厂类</p>
 *
 */

public class ConnectionFactory {
	private static Logger LOG = Logger.getLogger(ConnectionFactory.class);

	private String driverClass = null;
	private String dbUrl = null;
	private String user = null;
	private String passwd = null;

	public ConnectionFactory(String driverClass, String dbUrl, String user, String passwd) {
		this.driverClass = driverClass;
		this.dbUrl = dbUrl;
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * 通过DriverManager创建一个新的数据库连接返回.
	 * @return 新的数据库连接，失败时为null.
	 */
	public Connection getConnection() {

		// Any null setting stops here; the log line uses toString, so the password appears only as
		// asterisks.
		if(!check()) {
			LOG.error("错误的数据库连接信息："+toString());
			return null;
		}

		Connection conn;

		try {
	      // Loading the driver class by name registers it with DriverManager before the connect
	      // below.
	      Class.forName (driverClass);
	      conn = null;
	    }
	    catch (ClassNotFoundException e) {
	    	LOG.error("创建数据库连接时，没有找到驱动类", e);
	      return null;
	    }

		try {
			conn = DriverManager.getConnection(dbUrl, user, passwd);
			LOG.debug("成功创建数据库连接");
		} catch(SQLException e) {
			LOG.error("创建数据库连接失败", e);
		}

		// Still null when the SQLException above was caught.
		return conn;
	}

	private boolean check() {
		return driverClass != null && dbUrl != null && user != null && passwd != null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(200);

		buf.append("driverClass:").append(driverClass).append("\r\n");
		buf.append("dbUrl:").append(dbUrl).append("\r\n");
		buf.append("user:").append(user).append("\r\n");
		buf.append("passwd:").append(passwd == null ? null : "******").append("\r\n");

		return buf.toString();
	}
}
