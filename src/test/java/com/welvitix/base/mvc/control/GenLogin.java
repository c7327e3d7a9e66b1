package com.welvitix.base.mvc.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.perm.PermChecker;

/**
 * The generic-job tests' browser behind login: the session values MenuAction's login and its
 * year choice set (the dongle stand-in refuses the login itself), and SQL on the program's database.
 */
public class GenLogin {

    public static Client login(boolean admin, String... perms) throws Exception {
        Client c = WebAppFixture.login("gen01", admin, "C1", "001", "2026");
        c.session().setAttribute(PermChecker.PERMS_KEY, new ArrayList<String>(Arrays.asList(perms)));
        return c;
    }

    /** Runs statements (DDL, seed rows) on the program's database. */
    public static void sql(String... statements) throws Exception {
        JdbcTemplate db = WebAppFixture.db();
        for (String s : statements) {
            db.execute(s);
        }
    }

    /** The rows of a query, each row's columns joined by "|". */
    public static List<String> rows(String query) throws Exception {
        return WebAppFixture.db().query(query, (rs, rowNum) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                if (i > 1) sb.append('|');
                sb.append(rs.getString(i));
            }
            return sb.toString();
        });
    }
}
