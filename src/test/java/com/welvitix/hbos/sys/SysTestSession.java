package com.welvitix.hbos.sys;

import com.welvitix.base.mvc.control.ActionSession;
import com.welvitix.base.mvc.control.ApplicationSupport;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.core.web.DefaultSessionManager;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** Test help for the system jobs: the program's database and a session as MenuAction's login leaves it. */
public class SysTestSession {

    public static JdbcTemplate db() throws Exception {
        WebAppFixture.start();
        return new JdbcTemplate((DataSource) ApplicationSupport.getContext().getBean("dataSource"));
    }

    /** A browser whose session holds the values login sets for the sys_user row userCode. */
    public static WebAppFixture.Client login(String userCode, boolean isAdmin, String compCode, String copyCode)
            throws Exception {
        java.util.Map<String, Object> u = db().queryForMap(
                "SELECT CAST(user_id AS VARCHAR(10)) AS user_id, user_name FROM sys_user WHERE user_code = ?", userCode);
        WebAppFixture.Client client = new WebAppFixture.Client();
        HttpSession session = client.session();
        session.setAttribute("userCode", userCode);
        session.setAttribute("userId", u.get("user_id"));
        session.setAttribute("name", userCode);
        session.setAttribute("empCode", userCode);
        session.setAttribute("empName", u.get("user_name"));
        session.setAttribute("user_id", userCode);
        session.setAttribute("user_name", u.get("user_name"));
        session.setAttribute("isAdmin", Boolean.valueOf(isAdmin));
        session.setAttribute("loginDate", "2025-12-28");
        session.setAttribute("userSuperId", "");
        session.setAttribute("emp_id", "");
        session.setAttribute(DefaultSessionManager.SESSION_KEY, new ActionSession(-1, userCode, (String) u.get("user_name")));
        session.setAttribute("CompCode", compCode);
        session.setAttribute("CopyCode", copyCode);
        return client;
    }
}
