package com.welvitix.base.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DBOper类实现对数据库的常用操作<br>
 */

public class DBOper {
  private static Logger LOG = Logger.getLogger(DBOper.class);

  /**
   * state and result belong to the last exec call, so one instance must not be shared across
   * threads.
   */
  private boolean state = false;
  private SQLFetcher result = null;

  public DBOper() {}

  /**
   * 执行SQL语句
   * @param conn 数据库连接句柄
   * @param sql 要执行的SQL语句
   * @param paramList Sql中的参数
   * @param closeConn 是否即执行完关闭连接
   * @return 执行的状态(true／false)<br>
   */
  public boolean exec(Connection conn, String sql, Vector paramList, boolean closeConn) {
    state = false;
    try {
      result = new SQLFetcher(conn);
      result.init(sql, paramList);
      // A null conn reaches this line only after SQLFetcher accepted it, and a
      // NullPointerException here is not caught.
      if(!conn.getAutoCommit()){
        conn.commit();
      }
      state = true;
    } catch (IllegalArgumentException e) {
      LOG.error("非法参数", e);
    } catch (IllegalStateException e) {
      LOG.error("非法状态", e);
    } catch (SQLException e) {
      LOG.error("执行SQL语句失败", e);
      rollback(conn);
    } finally {
      if(closeConn && conn != null ) {
        close(conn, null);
      }
    }
    return state;
  }

  /**
   * 执行SQL语句
   * @param conn 数据库连接句柄
   * @param sql 要执行的SQL语句
   * @param paramList Sql中的参数
   * @return 执行的状态(true／false)<br>
   */
  public boolean exec(Connection conn, String sql, Vector paramList) {
    return exec(conn, sql, paramList, true);
  }

  /**
   * 返回执行SQL语句的结果
   * @return 执行SQL语句的结果(SQLFetcher)
   */
  public SQLFetcher getResult() {
    return result;
  }


  /**
   * 回滚事务
   * @param conn 连接
   */
  public static void rollback(Connection conn) {
    try {
      if (conn != null && !conn.getAutoCommit())
        conn.rollback();
    } catch (SQLException e) {
      LOG.error("回滚事务失败", e);
    }
  }

  /**
   * 提交事务
   * @param conn 连接
   */
  public static void commit(Connection conn) {
    try {
      if (conn != null && !conn.getAutoCommit())
        conn.commit();
    } catch (SQLException e) {
      LOG.error("提交事务失败", e);
    }
  }

  /**
   * 设置PreparedStatement语句中的参数
   * @param pstat (PreparedStatement)
   * @param param 参数
   * @return 成功true/失败false
   */
  public static boolean setSQLParam(PreparedStatement pstat, List param) {
    if(pstat == null || param == null)
      return false;
    try{
      for(int i = 0; i < param.size(); i++){
        String p = (String)param.get(i);
        pstat.setString(i + 1, p);
      }
      return true;
    }catch(SQLException e){
      LOG.error("设置SQL参数失败", e);
      return false;
    }
  }


  /**
   * 关闭数据库连接
   * @param conn 连接
   * @param state Statement
   */
  public static void close(Connection conn, Statement state) {
    try {
      if (state != null )
        state.close();
    } catch (SQLException e) {
      LOG.error("关闭数据库Statement失败", e);
    }

    try {
      if (conn != null)
        conn.close();
    } catch (SQLException e) {
      LOG.error("关闭数据库连接失败", e);
    }
  }
}
