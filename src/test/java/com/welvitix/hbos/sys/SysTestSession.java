package com.welvitix.hbos.sys;

import com.welvitix.base.mvc.control.ActionSession;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.core.web.DefaultSessionManager;

import javax.servlet.http.HttpSession;

import org.springframework.jdbc.core.JdbcTemplate;

/** Test help for the system jobs: the program's database and a session as MenuAction's login leaves it. */
public class SysTestSession {

    public static JdbcTemplate db() throws Exception {
        return WebAppFixture.db();
    }

    /** A browser whose session holds the values login sets for the sys_user row userCode. */
    public static WebAppFixture.Client login(String userCode, boolean isAdmin, String compCode, String copyCode)
            throws Exception {
        java.util.Map<String, Object> u = db().queryForMap(
                "SELECT CAST(user_id AS VARCHAR(10)) AS user_id, user_name FROM sys_user WHERE user_code = ?", userCode);
        WebAppFixture.Client client = WebAppFixture.login(userCode, isAdmin, compCode, copyCode, null);
        HttpSession session = client.session();
        session.setAttribute("userId", u.get("user_id"));
        session.setAttribute("empName", u.get("user_name"));
        session.setAttribute("user_name", u.get("user_name"));
        session.setAttribute(DefaultSessionManager.SESSION_KEY, new ActionSession(-1, userCode, (String) u.get("user_name")));
        return client;
    }
}
