package com.welvitix.base.mvc.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

/**
 * The HR tests' browser behind login: the session values MenuAction's login and its year choice
 * set (the dongle stand-in refuses the login itself), and SQL on the program's DataSource.
 */
public class HrLogin {

    public static Client login() throws Exception {
        return WebAppFixture.login("hr01", true, "H1", "001", "2026");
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
