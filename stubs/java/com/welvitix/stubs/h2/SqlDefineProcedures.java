/*
 * H2 stand-in for the SQL Server procedures sysAutoSaveSqlDefineToDb and
 * sysAutoDelAllSqlDefineFromDb, which keep the SQL definitions LoadSqlDefineTask loads in the
 * tables sys_sql_define and sys_sql_define_data (WEB-INF/db/sys_sql_define.sql). Registered by
 * stubs/h2/sql_define.sql.
 */
package com.welvitix.stubs.h2;

import static com.welvitix.stubs.h2.Sql.first;
import static com.welvitix.stubs.h2.Sql.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlDefineProcedures {

    /** size of one sys_sql_define_data.data part */
    static final int PART = 4000;

    /**
     * sysAutoSaveSqlDefineToDb: stores the definition under name, replacing a stored one of the
     * same name, its SQL text cut into PART-sized parts. The two leading values ('-1', '0' from
     * LoadSqlDefineTask) have no meaning the callers show and are not used.
     */
    public static void saveSqlDefine(Connection conn, String fixed1, String fixed2, String name,
            String fileName, String attributes, String lmt, String sql) throws SQLException {
        update(conn, "DELETE FROM sys_sql_define_data WHERE sid IN (SELECT sid FROM sys_sql_define WHERE name=?)", name);
        update(conn, "DELETE FROM sys_sql_define WHERE name=?", name);
        int sid = first(conn, "SELECT COALESCE(MAX(sid),0)+1 FROM sys_sql_define");
        update(conn, "INSERT INTO sys_sql_define(sid,name,file_name,attributes,lmt) VALUES(?,?,?,?,?)",
                sid, name, fileName, attributes, Long.parseLong(lmt));
        PreparedStatement ps = conn.prepareStatement("INSERT INTO sys_sql_define_data(sid,idx,data) VALUES(?,?,?)");
        try {
            int idx = 0;
            do {
                ps.setInt(1, sid);
                ps.setInt(2, idx);
                ps.setString(3, sql.substring(idx * PART, Math.min(sql.length(), (idx + 1) * PART)));
                ps.executeUpdate();
                idx++;
            } while (idx * PART < sql.length());
        } finally {
            ps.close();
        }
    }

    /**
     * sysAutoDelAllSqlDefineFromDb: removes every stored definition; the caller passes '-1'.
     */
    public static void delAllSqlDefine(Connection conn, String all) throws SQLException {
        update(conn, "DELETE FROM sys_sql_define_data");
        update(conn, "DELETE FROM sys_sql_define");
    }
}
