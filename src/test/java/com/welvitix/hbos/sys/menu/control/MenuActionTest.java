/*
 * Seeds one ordinary user, mu1, with a group, one user permission and one group permission, plus a
 * unit with two copies and their account years. It checks the login definition directly through
 * SQLFetcher and the login.viewhigh answers through a client. The seed runs once per class, so
 * every test sees the same rows, and the password test changes mu1's stored hash for the tests
 * that follow it.
 */
package com.welvitix.hbos.sys.menu.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Encrypt;
import com.welvitix.hbos.sys.SysTestSession;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MenuAction (request login.viewhigh) after the licence check: session values, password change,
 * unit/copy switch and the module menu with its permissions.
 */
public class MenuActionTest {

    @BeforeClass
    public static void seed() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        db.update("INSERT INTO sys_user (user_id, user_code, user_name, password, group_id) VALUES (101, 'mu1', N'张三', ?, 101)",
                Encrypt.Md5("old1"));
        db.update("INSERT INTO sys_group (group_id, group_code, group_name) VALUES (101, 'mg1', N'组')");
        // The user's own permission carries no unit, while the group's is bound to m01; the unit
        // switch below depends on that difference.
        db.update("INSERT INTO sys_user_perm (user_id, perm_id, modu) VALUES (101, 'sysLog', 'sys')");
        db.update("INSERT INTO sys_group_perm (group_id, perm_id, modu, comp_code) VALUES (101, 'sysLog_export', 'sys', 'm01')");
        db.update("INSERT INTO sys_company (comp_code, comp_name) VALUES ('m01', N'一院')");
        db.update("INSERT INTO sys_copy (comp_code, copy_code, copy_name) VALUES ('m01', '001', N'账套一'), ('m01', '002', N'账套二')");
        // Copy 001's year 2026 starts on 2025-12-26, while copy 002's year 2025 is the calendar
        // year, so the year returned shows which copy and date were used.
        db.update("INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date) VALUES "
                + "('m01', '001', '2026', '2025-12-26', '2026-12-25'), ('m01', '002', '2025', '2025-01-01', '2025-12-31')");
    }

    @Test
    public void loginDefinitionAnswersTheColumnsLoginReads() throws Exception {
        // Takes a pooled connection and hands it back in finally, even when an assertion fails.
        Connection conn = ConnectionPool.get();
        try {
            SQLFetcher sf = new SQLFetcher(conn);
            // admin, sys and an empty string are bound in this order to the login definition's
            // parameters.
            Vector vt = new Vector();
            vt.add("admin");
            vt.add("sys");
            vt.add("");
            sf.init(SQLComplex.fetch("login"), vt);
            String[][] r = sf.getResultAsArray();
            // Exactly one row comes back for admin, with the code in column 0 and the MD5 of its
            // password in column 1; columns 4, 10 and 12 are held to fixed values.
            assertEquals(1, r.length);
            assertEquals("admin", r[0][0]);
            assertEquals(Encrypt.Md5("admin"), r[0][1]); // the shipped first account
            assertEquals("1", r[0][4]);
            assertEquals("0", r[0][10]);
            assertEquals(10, r[0][12].length());
        } finally {
            ConnectionPool.release(conn);
        }
    }

    @Test
    public void sessionValuesUnitSwitchAndPassword() throws Exception {
        Client c = SysTestSession.login("mu1", false, "m01", "001");
        c.session().setAttribute("module", "acct");

        // Splitting with limit -1 keeps trailing empty fields, so the fixed indexes stay in range
        // even when the last values are empty.
        String[] s = c.post("/login.viewhigh", "text/xml",
                "<root><subfunction>getsession</subfunction><module>acct</module></root>").body.split(";", -1);
        assertEquals("mu1", s[0]);
        assertEquals("张三", s[1]);
        assertEquals("2026", s[4]); // the copy's year that holds the login date 2025-12-28
        // 2025-12-28 lies between 2025-12-26 and 2026-12-25, so copy 001's year 2026 and its
        // bounds come back, not the calendar year 2025.
        assertEquals("2025-12-26", s[6]);
        assertEquals("101", s[7]);
        assertEquals("0", s[8]);
        assertEquals("2026-12-25", s[9]);
        assertEquals("一院", s[10]);
        assertEquals("账套一", s[11]);
        assertEquals("m01", s[14]);
        assertEquals("001", s[15]);
        HttpSession session = c.session();
        assertEquals("2026", session.getAttribute("acct_year"));
        String cbcs = c.post("/login.viewhigh", "text/xml", "<root><subfunction>getsession</subfunction><module>acct</module><ext>cbcs</ext></root>").body;
        assertEquals("2026", cbcs.split(";", -1)[4]); // the budget-system pages' definition

        // GlobalEnv set switches to copy 002 and the date 2025-06-01. The answer echoes unit, copy
        // and date, and the session's acct_year follows to 2025, the year of copy 002 that holds
        // that date.
        String env = c.post("/login.viewhigh", "text/xml", "<root><subfunction>GlobalEnv</subfunction><mode>set</mode>"
                + "<module>acct</module><loginDate>2025-06-01</loginDate><CompCode>m01</CompCode><CopyCode>002</CopyCode></root>").body.trim();
        assertEquals("m01;002;2025-06-01", env);
        assertEquals("2025", session.getAttribute("acct_year"));

        // A wrong old password leaves the hash unchanged; the right one stores the MD5 of the new
        // password, which is then checked in sys_user.
        String wrong = c.post("/login.viewhigh", "text/xml", "<root><subfunction>passwd</subfunction><old>bad</old><new>new1</new></root>").body;
        assertTrue(wrong, wrong.contains("<msg>原密码错误</msg>"));
        String ok = c.post("/login.viewhigh", "text/xml", "<root><subfunction>passwd</subfunction><old>old1</old><new>new1</new></root>").body;
        assertTrue(ok, ok.contains("<msg>密码修改成功</msg>"));
        assertEquals(Encrypt.Md5("new1"), SysTestSession.db().queryForObject("SELECT password FROM sys_user WHERE user_code = 'mu1'", String.class));
    }

    @Test
    public void moduleMenuFlagsThePermissionsOfUserAndGroupAndPermCheckerHoldsToThem() throws Exception {
        Client c = SysTestSession.login("mu1", false, "m01", "001");

        // Both are flagged: sysLog from the user's row and sysLog_export from the group's row for
        // m01. sysVenLog is listed without a flag, and the session's perms then hold two entries.
        String xml = c.post("/login.viewhigh", "text/xml", "<root><module>sys</module></root>").body;
        assertTrue(xml, xml.contains("flag='true' name='sysLog' "));
        assertTrue(xml, xml.contains("flag='true' name='sysLog_export' "));
        assertTrue(xml, xml.contains("<perm desc='供应商日志导出' name='sysVenLog' "));
        List perms = (List) c.session().getAttribute("perms");
        assertEquals(2, perms.size());

        // sysVenLog_export is not among the session's perms, so the request is expected to be
        // refused.
        String refused = c.post("/sysVenLog_export.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(refused, refused.contains("<error>此用户没有此权限</error>"));

        // another unit: the group's permission for unit m01 does not hold there
        c.session().setAttribute("CompCode", "m02");
        // Asking for the menu again rebuilds perms for m02, and only the user's unit-free sysLog
        // is left.
        c.post("/login.viewhigh", "text/xml", "<root><module>sys</module></root>");
        assertEquals(1, ((List) c.session().getAttribute("perms")).size());
    }

    @Test
    public void workMenuIsTheModuleMenuFilteredByTheLicence() throws Exception {
        Client c = SysTestSession.login("admin", true, "m01", "001");
        String xml = c.post("/MenuWorkAction.viewhigh", "text/xml", "<root><module>work</module></root>").body;
        // Only the head of the answer is matched; the menu's layout after the first menu_node is
        // not.
        assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='GBK'?><root first='1' second='1' third='1'><menu_node code='work'"));
        // no licence on this machine: the entries the licence must grant ("/work/bd", ...) are left out
        assertFalse(xml, xml.contains("<page"));
    }

    @Test
    public void menuWithoutLoginAnswersZero() throws Exception {
        // A fresh client has an empty session without login values, so the menu request is
        // expected to answer 0.
        Client c = new Client();
        c.session();
        assertEquals("0", c.post("/login.viewhigh", "text/xml", "<root><module>sys</module></root>").body.trim());
    }
}
