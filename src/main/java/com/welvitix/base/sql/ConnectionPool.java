/*
 * Hands out JDBC connections from the "dataSource" bean, looked up once from the application
 * context in the static initializer. get opens a connection with auto-commit off, and release
 * closes it.
 */
package com.welvitix.base.sql;

import com.welvitix.base.exception.SysException;
import com.welvitix.base.mvc.control.ApplicationSupport;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 从应用上下文获取数据源，实现应用服务器中连接池功能
 *
 */
public class ConnectionPool {
  private static DataSource ds = null;
  private static Logger log = Logger.getLogger(ConnectionPool.class);

  static {
     init();
  }

  private synchronized static void init() {
    try {
      Context initCtx = new InitialContext();
      // If the lookup yields null, the failure is only logged here; get then throws on every call.
      ds  = (DataSource) ApplicationSupport.getContext().getBean("dataSource");

      if (ds == null) {
        log.error("数据源初始化失败");
      }

      initCtx.close();
    } catch (NamingException e) {
      log.error("数据源初始化失败", e);
    }
  }

  /**
   * 返回数据库连接
   * @return 数据库连接
   */
  public static Connection get() {
    Connection conn = null;
    try {
      if (ds == null) {
    	log.error("数据源初始化失败");
        throw new SysException("数据源初始化失败， 请检查数据源配置");
      }
      conn = ds.getConnection();
      // Auto-commit is off, so the caller must commit or roll back before releasing.
      conn.setAutoCommit(false);
      return conn;
    } catch (SQLException e) {
      log.error("获取数据库连接时发生异常", e);
      throw new SysException("获取数据库连接失败，请检查连接配置", e);
    }
  }

  /**
   * 释放给定的数据库连接，即归还给连接池。
   * @param conn 连接
   */
  public static void release(Connection conn) {
    // A null connection is ignored.
    if (conn == null)
      return;
      
    try {
      conn.close();
    } catch (SQLException e) {
      log.error("关闭数据库连接失败", e);
    }
  }

}
