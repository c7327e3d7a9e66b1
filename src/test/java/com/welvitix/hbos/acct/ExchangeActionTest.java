/*
 * Runs the import-sheet actions of the web fixture with a session set as the login job sets it.
 * start creates the source and destination tables if absent and keeps the JdbcTemplate in db;
 * DataManagerActionTest reuses start, login and send. The main test seeds four source rows for
 * operator acct01, three of them for 202301 with one negative, then runs the sheet list, check,
 * import without force, import with force and delete, counting destination rows after each step.
 */
package com.welvitix.hbos.acct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * External data import: the sheets of WEB-INF/hbos/acct/import.xml (the test's own, under
 * src/test/webapp) run as check, import and delete for the month, operator, unit and copy.
 */
public class ExchangeActionTest {

    /**
     * Set in start and read by count, so start must run before any test.
     */
    public static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        db = WebAppFixture.db();
        // "if not exists" lets start run again from another class without failing.
        db.execute("create table if not exists acct_test_src (ym nvarchar(6), oper nvarchar(20), comp_code nvarchar(20),"
                + " copy_code nvarchar(20), code nvarchar(20), amount decimal(18,2), bill_date date, src_file nvarchar(100))");
        db.execute("create table if not exists acct_test_dst (ym nvarchar(6), oper nvarchar(20), comp_code nvarchar(20),"
                + " copy_code nvarchar(20), code nvarchar(20), amount decimal(18,2))");
    }

    /** A client with the session values the login job sets. */
    public static Client login() throws Exception {
        // No login request is made; the session values are set directly on the client.
        Client c = new Client();
        HttpSession s = c.session();
        s.setAttribute("userCode", "acct01");
        s.setAttribute("empCode", "acct01");
        s.setAttribute("emp_id", "acct01");
        s.setAttribute("isAdmin", Boolean.TRUE);
        s.setAttribute("CompCode", "acctC1");
        s.setAttribute("CopyCode", "001");
        s.setAttribute("acct_year", "2023");
        return c;
    }

    /**
     * Wraps the body in a root element and posts it to the action named by name, returning only
     * the response body.
     */
    public static String send(Client c, String name, String body) throws Exception {
        return c.post("/" + name + ".viewhigh", "text/xml", "<root>" + body + "</root>").body;
    }

    @Test
    public void checkImportAndDeleteAMonth() throws Exception {
        // Clears acct01's rows first, so a rerun starts from an empty month.
        db.update("delete from acct_test_src where oper = 'acct01'");
        db.update("delete from acct_test_dst where oper = 'acct01'");
        // A3 with -5 is the row the check reports; B1 lies in 202302, outside the month imported.
        db.update("insert into acct_test_src (ym, oper, comp_code, copy_code, code, amount) values"
                + " ('202301','acct01','acctC1','001','A1',10), ('202301','acct01','acctC1','001','A2',20),"
                + " ('202301','acct01','acctC1','001','A3',-5), ('202302','acct01','acctC1','001','B1',7)");
        Client c = login();

        String sheets = send(c, "acctSysDataExchange_initSelect", "");
        assertTrue(sheets, sheets.contains("<para code='acctx1' value='停用表'/><para code='acctx2' value='收入表'/>"));

        String check = send(c, "acctSysDataExchange_check", "<ym>202301</ym><code>acctx2</code>");
        // The illegal row comes back keyed by its code, with the amount shown to two decimals.
        assertTrue(check, check.contains("<tr><pk><code>A3</code></pk><td>A3</td><td>-5.00</td></tr>"));

        // not forced: the illegal row makes the whole import roll back
        String refused = send(c, "acctSysDataExchange_import", "<ym>202301</ym><code>acctx2</code><clean>1</clean><force>0</force>");
        assertTrue(refused, refused.contains("<error>数据导入错误:数据导入不成功, 存在非法数据</error>"));
        assertEquals(0, count());

        String forced = send(c, "acctSysDataExchange_import", "<ym>202301</ym><code>acctx2</code><clean>1</clean><force>1</force>");
        // With force, A1 and A2 are imported and A3 is skipped: 2 of the 3 rows for the month.
        assertTrue(forced, forced.contains("已导入记录：2条, 应导入记录:3条"));
        assertEquals(2, count());

        String deleted = send(c, "acctSysDataExchange_delete", "<ym>202301</ym><code>acctx2</code>");
        assertTrue(deleted, deleted.contains("<msg>删除成功!</msg>"));
        assertEquals(0, count());
    }

    @Test
    public void stoppedOrUnknownSheetIsNotRun() throws Exception {
        Client c = login();
        // The stopped sheet and a code with no sheet both end in the same error, the one for a
        // month whose start and end dates are not found.
        String stopped = send(c, "acctSysDataExchange_check", "<ym>202301</ym><code>acctx1</code>");
        assertTrue(stopped, stopped.contains("<error>没有找到 202301 所对应的起止日期!</error>"));
        String unknown = send(c, "acctSysDataExchange_import", "<ym>202301</ym><code>nosuch</code><clean>0</clean><force>0</force>");
        assertTrue(unknown, unknown.contains("<error>没有找到 202301 所对应的起止日期!</error>"));
    }

    @Test
    public void cleanMonthPassesTheCheck() throws Exception {
        // 209912 has no source rows, so nothing is flagged.
        String ok = send(login(), "acctSysDataExchange_check", "<ym>209912</ym><code>acctx2</code>");
        assertTrue(ok, ok.contains("<msg>数据检测通过!</msg>"));
    }

    /**
     * Counts only acct01's rows, so rows of other operators do not change the result.
     */
    static int count() {
        return db.queryForObject("select count(*) from acct_test_dst where oper = 'acct01'", Integer.class);
    }
}
