package com.welvitix.base.mvc.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.perm.PermChecker;

/**
 * The generic-job tests' browser behind login: the session values MenuAction's login and its
 * year choice set (the dongle stand-in refuses the login itself), and SQL on the program's DataSource.
 */
public class GenLogin {

    public static Client login(boolean admin, String... perms) throws Exception {
        Client c = WebAppFixture.login("gen01", admin, "C1", "001", "2026");
        c.session().setAttribute(PermChecker.PERMS_KEY, new ArrayList<String>(Arrays.asList(perms)));
        return c;
    }

    /** Runs statements (DDL, seed rows) on the program's database and commits. */
    public static void sql(String... statements) throws Exception {
        Connection conn = dataSource().getConnection();
        try {
            Statement st = conn.createStatement();
            for (String s : statements) {
                st.execute(s);
            }
            conn.commit();
        } finally {
            conn.close();
        }
    }

    /** The rows of a query, each row's columns joined by "|". */
    public static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<String>();
        Connection conn = dataSource().getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(query);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    if (i > 1) sb.append('|');
                    sb.append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        } finally {
            conn.close();
        }
        return rows;
    }

    private static DataSource dataSource() throws Exception {
        WebAppFixture.start();
        return (DataSource) ApplicationSupport.getContext().getBean("dataSource");
    }
}
