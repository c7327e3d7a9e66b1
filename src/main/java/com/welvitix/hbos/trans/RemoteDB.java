/*
 * Builds connections to a remote SQL Server database whose host, database name, user and password
 * are read from the local sys_mod_link table. The first getConnection call runs init, which reads
 * the settings through the local connection pool, and then creates a ConnectionFactory from them;
 * later calls reuse that factory. The init flag is set only after the factory returns a non-null
 * connection, so a failed attempt reads the settings again and rebuilds the factory on the next
 * call.
 */
package com.welvitix.hbos.trans;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 获取远程数据库类(SQLServer)
 * 1.在本地sys_mod_link表中配置远程数据库信息(含IP、数据库名、USER、PASWD)并置为有效(is_confirm字段)
 * 2.自动从本地sys_mod_link表获取远程数据库信息(详见静态函数init())
 * 3.通过getConnection()函数从ConnectionFactory获取连接
 */
public final class RemoteDB {

    private static Logger LOG = Logger.getLogger(RemoteDB.class);

    private final static String DRIVER_CLASS = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

    private static String URL = null;       //JDBC URL

    private static String USER = null;      //默许用户

    private static String PASSWD = null;    //默许密码

    /**
     * The four selected columns are read by position in init: host, database name, user, password.
     */
    private static String SQL_INIT = "select top 1 ip_address, data_base, user_code, [password] from sys_mod_link where mod_code = '12' and is_confirm = 1";

    /**
     * Stays false until a non-null connection has been obtained.
     */
    private static boolean init = false;

    private static ConnectionFactory FACTORY = null;


    private RemoteDB() {
    }

    /**
     * 获取远程数据库连接
     */
    public static Connection getConnection() {
        if (!init) {
            init();
            FACTORY = new ConnectionFactory(DRIVER_CLASS, URL, USER, PASSWD);
        }
        Connection conn = FACTORY.getConnection();
        if (conn != null) {
            init = true;
        }
        return conn;
    }

    private synchronized static void init() {
        Connection conn = null;
        SQLFetcher sf = null;
        try {
            conn = ConnectionPool.get();
            sf = new SQLFetcher(conn);
            sf.init(SQL_INIT, null);
            // The finally block returns the pooled connection whether the query succeeded or
            // threw.
            conn.commit();
        } catch (IllegalArgumentException e) {
            LOG.error("获取远程数据库连接失败", e);
            return;
        } catch (IllegalStateException e) {
            LOG.error("获取远程数据库连接失败", e);
            return;
        } catch (SQLException e) {
            LOG.error("获取远程数据库连接失败", e);
            return;
        } finally {
            if (conn != null) {
                ConnectionPool.release(conn);
            }
        }
        //获取远程数据库连接信息
        String[][] result = sf.getResultAsArray();
        // At least one row with four columns is required; otherwise URL, USER and PASSWD keep
        // their earlier values, which are null on the first run.
        if (result == null || result.length < 1 || result[0] == null || result[0].length < 4) {
            LOG.error("本地库sys_mod_link表中不存在远程数据库连接信息");
            return;
        }
        URL = getURL(result[0][0], result[0][1]);
        LOG.debug("DB URL:" + URL);
        USER = result[0][2];
        PASSWD = result[0][3];
        LOG.info("获取远程数据库连接信息OK");
    }

    private static String getURL(String ip, String dbName) {
        return "jdbc:microsoft:sqlserver://" + ip + ":1433;DatabaseName=" + dbName;
    }

}
