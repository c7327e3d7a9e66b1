/*
 * Runs a SqlCollection's statements in order on one pooled connection, commits once at the end,
 * and rolls back on any failure. It shares releaseSqlConnection with DaoReportProcesser to close
 * the statement and return the connection.
 */
package com.welvitix.uploadreport.manager.sqlcreater.dao;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.manager.dbmgr.DaoReportProcesser;
import com.welvitix.uploadreport.manager.sqlcreater.SqlCollection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 将报表生成的sql写入数据库
 */
public class ReportDao {
    private static Logger log = Logger.getLogger(ReportDao.class);

    /**
     * 在一个事务中按顺序执行全部sql，任一条失败则全部回滚
     * @param sqlCollection
     * @return 全部执行成功时为true
     */
    public boolean executeSqlCollection(SqlCollection sqlCollection) {
        List<String> listSql = sqlCollection.getListSql();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = ConnectionPool.get();
            statement = connection.createStatement();
            for (int i = 0; i < listSql.size(); i++) {
                log.debug("执行报表导入sql=" + listSql.get(i));
                statement.execute(listSql.get(i));
            }
            // The single commit follows the whole loop, so a failure part way skips it and the
            // catch rolls back.
            connection.commit();
            return true;
        } catch (Exception e) {
            log.error("报表导入数据库失败", e);
            rollback(connection);
            return false;
        } finally {
            DaoReportProcesser.releaseSqlConnection(connection, statement);
        }
    }

    private void rollback(Connection connection) {
        // A null connection means none was obtained, so no statement ran and there is nothing to
        // roll back.
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.error("回滚失败", e);
        }
    }
}
