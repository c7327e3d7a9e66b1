package com.welvitix.base.mvc.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.core.web.DefaultSessionManager;

/**
 * The HR tests' browser behind login: the session values MenuAction's login and its year choice
 * set (the dongle stand-in refuses the login itself), and SQL on the program's DataSource.
 */
public class HrLogin {

    public static Client login() throws Exception {
        WebAppFixture.start();
        Client c = new Client();
        HttpSession s = c.session();
        s.setAttribute("userCode", "hr01");
        s.setAttribute("userId", "hr01");
        s.setAttribute("name", "hr01");
        s.setAttribute("empCode", "hr01");
        s.setAttribute("empName", "HR");
        s.setAttribute("user_id", "hr01");
        s.setAttribute("user_name", "HR");
        s.setAttribute("isAdmin", Boolean.TRUE);
        s.setAttribute("loginDate", "2026-01-01");
        s.setAttribute("userSuperId", "0");
        s.setAttribute("emp_id", "1");
        s.setAttribute(DefaultSessionManager.SESSION_KEY, new ActionSession(-1, "hr01", "HR"));
        s.setAttribute("CompCode", "H1");
        s.setAttribute("CopyCode", "001");
        s.setAttribute("acct_year", "2026");
        return c;
    }

    /** Runs statements (DDL, seed rows) on the program's database. */
    public static void sql(String... statements) throws Exception {
        Connection conn = dataSource().getConnection();
        try {
            Statement st = conn.createStatement();
            for (String s : statements) {
                st.execute(s);
            }
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            conn.close();
        }
    }

    /** The first column of the first row of a query, or null. */
    public static String value(String query) throws Exception {
        Connection conn = dataSource().getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(query);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    private static DataSource dataSource() throws Exception {
        WebAppFixture.start();
        return (DataSource) ApplicationSupport.getContext().getBean("dataSource");
    }
}
