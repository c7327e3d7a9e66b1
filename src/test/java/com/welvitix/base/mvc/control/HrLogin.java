package com.welvitix.base.mvc.control;

import org.springframework.jdbc.core.ResultSetExtractor;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

/**
 * The HR tests' browser behind login: the session values MenuAction's login and its year choice
 * set (the dongle stand-in refuses the login itself), and SQL on the program's database.
 */
public class HrLogin {

    public static Client login() throws Exception {
        return WebAppFixture.login("hr01", true, "H1", "001", "2026");
    }

    /** Runs statements (DDL, seed rows) on the program's database. */
    public static void sql(String... statements) throws Exception {
        GenLogin.sql(statements);
    }

    /** The first column of the first row of a query, or null. */
    public static String value(String query) throws Exception {
        return WebAppFixture.db().query(query, (ResultSetExtractor<String>) rs -> rs.next() ? rs.getString(1) : null);
    }
}
