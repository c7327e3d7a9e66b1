/*
 * Runs one report SQL on a pooled connection and keeps the first result set as rows of column
 * label and value pairs for getListObject. Each executeSql call resets the stored rows, so a
 * failed run leaves only the rows read before the error. The statement and connection are handed
 * back through releaseSqlConnection, which ReportDao also uses.
 */
package com.welvitix.uploadreport.manager.dbmgr;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.uploadreport.manager.model.TableFieldValue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 执行报表取数sql，并保存结果集
 */
public class DaoReportProcesser {
    private static Logger log = Logger.getLogger(DaoReportProcesser.class);

    /**
     * 最近一次执行的结果，每行为一个 List&lt;TableFieldValue&gt;
     */
    private List<Object> listObject = null;

    /**
     * 执行sql，取第一个结果集的所有行
     * @param strSql
     * @return 执行出错时为false
     */
    public boolean executeSql(String strSql) {
        listObject = new ArrayList<Object>();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = ConnectionPool.get();
            statement = connection.createStatement();
            boolean bResultSet = statement.execute(strSql);
            // Leading update counts are skipped until a result set appears or the results end
            // (update count -1); for example, an insert followed by a select yields the select's
            // rows.
            while (!bResultSet && statement.getUpdateCount() != -1) {
                bResultSet = statement.getMoreResults();
            }
            if (bResultSet) {
                ResultSet rs = statement.getResultSet();
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    List<TableFieldValue> listFieldValue = new ArrayList<TableFieldValue>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        TableFieldValue tableFieldValue = new TableFieldValue();
                        // The label is used so that a column alias becomes the field name.
                        tableFieldValue.setStrField(metaData.getColumnLabel(i));
                        tableFieldValue.setObjValue(rs.getObject(i));
                        listFieldValue.add(tableFieldValue);
                    }
                    listObject.add(listFieldValue);
                }
                // Only the result set is closed here; the statement is closed in finally.
                rs.close();
            }
        } catch (Exception e) {
            log.error("执行报表sql失败：" + strSql, e);
            return false;
        } finally {
            releaseSqlConnection(connection, statement);
        }
        return true;
    }

    public List<Object> getListObject() {
        return listObject;
    }

    /**
     * 关闭statement并归还连接
     */
    public static void releaseSqlConnection(Connection connection, Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                log.error("关闭statement失败", e);
            }
        }
        // The connection is released even when closing the statement failed.
        ConnectionPool.release(connection);
    }
}
