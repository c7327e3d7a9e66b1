/*
 * Stand-in for the SQL Server stored procedures sysUpdatePasswd, sysCopyCreate, sysCopyYearInsert and
 * sysCopyYearDelete (WEB-INF/db/sqlserver/sys_procedures.sql; stubs/h2/sys.sql makes these H2 aliases),
 * which the SQL definitions update_passwd and sysDictsUnitinfoCopy* call, and for the SQL Server
 * function REVERSE that H2 lacks (SoftwareUpdaterDao.getCurVersion uses it).
 */
package com.welvitix.stubs.h2;

import static com.welvitix.stubs.h2.Sql.first;
import static com.welvitix.stubs.h2.Sql.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SysProcedures {

    /** sysUpdatePasswd @user_code, @old_pwd, @new_pwd: sets the new password if the old one matches. */
    public static ResultSet updatePasswd(Connection conn, String userCode, String oldPwd, String newPwd)
            throws SQLException {
        int n = columnList(conn) ? 0 : update(conn,
                "UPDATE sys_user SET password = ? WHERE LOWER(user_code) = LOWER(?) AND password = ?",
                newPwd, userCode, oldPwd);
        return query(conn, "SELECT CAST(? AS NVARCHAR(100)) AS msg", new String[] { n > 0 ? "密码修改成功" : "原密码错误" });
    }

    /** sysCopyCreate @comp_code, @copy_code, @copy_name, @co_code, @acct_year: a copy and its first year. */
    public static void copyCreate(Connection conn, String compCode, String copyCode, String copyName,
            String coCode, String acctYear) throws SQLException {
        update(conn, "INSERT INTO sys_copy (comp_code, copy_code, copy_name, co_code) VALUES (?, ?, ?, ?)",
                compCode, copyCode, copyName, coCode);
        update(conn, "INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date) VALUES (?, ?, ?, ?, ?)",
                compCode, copyCode, acctYear, acctYear + "-01-01", acctYear + "-12-31");
    }

    /**
     * sysCopyYearInsert @comp_code, @copy_code, @acct_year, @period_num, @begin_date, @end_date, @new_flag:
     * the next year of a copy; answers the report folders of the modules (sys_mod) with the copy.
     */
    public static ResultSet copyYearInsert(Connection conn, String compCode, String copyCode, String acctYear,
            String periodNum, String beginDate, String endDate, String newFlag) throws SQLException {
        if (!columnList(conn)) {
            update(conn, "INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date) VALUES (?, ?, ?, ?, ?)",
                    compCode, copyCode, acctYear, beginDate, endDate);
        }
        return query(conn, "SELECT DISTINCT report_path AS rep_path, CAST(? AS VARCHAR(20)) AS comp_code, CAST(? AS VARCHAR(20)) AS copy_code"
                + " FROM sys_mod WHERE is_report = 1 AND report_path IS NOT NULL", new String[] { compCode, copyCode });
    }

    /**
     * sysCopyYearDelete @comp_code, @copy_code, @acct_year: removes the year; with no year left the
     * copy goes too (is_del_comp 1). Answers is_del_comp and the report folders of the modules (sys_mod).
     */
    public static ResultSet copyYearDelete(Connection conn, String compCode, String copyCode, String acctYear)
            throws SQLException {
        String sql = "SELECT DISTINCT CAST(? AS VARCHAR(1)) AS is_del_comp, report_path AS data_path FROM sys_mod"
                + " WHERE is_report = 1 AND report_path IS NOT NULL";
        if (columnList(conn) || update(conn, "DELETE FROM acct_year WHERE comp_code = ? AND copy_code = ? AND acct_year = ?",
                compCode, copyCode, acctYear) == 0) {
            return query(conn, sql + " AND 1 = 0", new String[] { "0" });
        }
        String delComp = "0";
        if (first(conn, "SELECT COUNT(*) FROM acct_year WHERE comp_code = ? AND copy_code = ?", compCode, copyCode) == 0) {
            update(conn, "DELETE FROM sys_copy WHERE comp_code = ? AND copy_code = ?", compCode, copyCode);
            delComp = "1";
        }
        return query(conn, sql, new String[] { delComp });
    }

    /**
     * acctMonthendCloseOff @comp_code, @copy_code, @acct_year, @acct_month, @flag, @user_code: the
     * year-end close opens the next year (sysCopyYearInsert).
     */
    public static ResultSet monthendCloseOff(Connection conn, String compCode, String copyCode, String acctYear,
            String acctMonth, String flag, String userCode) throws SQLException {
        String next = columnList(conn) ? acctYear : Integer.toString(Integer.parseInt(acctYear) + 1);
        return copyYearInsert(conn, compCode, copyCode, next, "12", next + "-01-01", next + "-12-31", "0");
    }

    /** acctMonthendCloseOffCancel: the same values; the year goes again (sysCopyYearDelete). */
    public static ResultSet monthendCloseOffCancel(Connection conn, String compCode, String copyCode, String acctYear,
            String acctMonth, String flag, String userCode) throws SQLException {
        return copyYearDelete(conn, compCode, copyCode, acctYear);
    }

    /** REVERSE(text): the text backwards. */
    public static String reverse(String text) {
        return text == null ? null : new StringBuilder(text).reverse().toString();
    }

    /** H2 first calls a function that answers a result set only to learn its columns. */
    private static boolean columnList(Connection conn) throws SQLException {
        return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    private static ResultSet query(Connection conn, String sql, String[] values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps.executeQuery();
    }
}
