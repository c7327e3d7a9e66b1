/*
 * Drives the account-set requests with an admin session and checks both the database rows and the
 * files under the web root's Data folder. Template and report files are planted first with put,
 * and each request's copies, year-named renames and removals are then asserted by path. Rows in
 * sys_mod, sys_copy and acct_year and the planted files carry over between the steps of one test,
 * so each assertion depends on the requests before it.
 */
package com.welvitix.hbos.sys.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Account sets: create a copy, carry it to the next year, delete its years, with their folders under Data/. */
public class CopyActionsTest {

    /**
     * Resolves a Data-relative path against the fixture's web root, where the actions read and
     * write their folders.
     */
    private static File file(String path) throws Exception {
        return new File(WebAppFixture.webRoot(), path);
    }

    /**
     * Plants a one-byte file, creating its parent folders first so Files.write does not fail on a
     * missing folder.
     */
    private static void put(String path) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "x".getBytes("UTF-8"));
    }

    @Test
    public void createNextYearAndDeleteYears() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        db.update("INSERT INTO sys_mod (mod_code, report_path, is_report) VALUES ('systest', 'acct', 1)"); // a module with report files
        Client c = SysTestSession.login("admin", true, "", "");
        // Only acctPz is expected to be copied into the new copy's folder, and budgPz is the
        // control that must stay behind. bal.cll under H1/acct matches the co_code H1 and the
        // report_path acct of the sys_mod row.
        put("Data/print_templet/acctPz.xml");
        put("Data/print_templet/budgPz.xml");
        put("Data/Sys_Report_Mod/H1/acct/bal.cll");

        String created = c.post("/sysDictsUnitinfoCopyManage_insert.viewhigh", "text/xml",
                "<root><comp_code>y01</comp_code><copy_code>001</copy_code><copy_name>账套一</copy_name><co_code>H1</co_code><acct_year>2026</acct_year></root>").body;
        assertTrue(created, created.contains("<msg>操作成功</msg>"));
        assertEquals("账套一", db.queryForObject("SELECT copy_name FROM sys_copy WHERE comp_code = 'y01' AND copy_code = '001'", String.class));
        // The folder is laid out as Data/comp_code/report_path/copy_code/acct_year, so y01, acct,
        // 001 and 2026 give Data/y01/acct/001/2026.
        assertTrue(file("Data/y01/acct/001/2026/ReportData").isDirectory());
        assertTrue(file("Data/Sys_Report_Mod/Mod/y01/001/acctPz.xml").isFile());
        assertFalse(file("Data/Sys_Report_Mod/Mod/y01/001/budgPz.xml").exists());
        // Report files get the year in front of their name: bal.cll becomes 2026_bal.cll.
        assertTrue(file("Data/y01/acct/001/2026/Mod/2026_bal.cll").isFile());

        String again = c.post("/sysDictsUnitinfoCopyManage_insert.viewhigh", "text/xml",
                "<root><comp_code>y01</comp_code><copy_code>001</copy_code><copy_name>账套一</copy_name><co_code>H1</co_code><acct_year>2026</acct_year></root>").body;
        assertTrue(again, again.contains("<error>")); // the copy exists: the database's duplicate-key message

        // The next year is added for the same copy, and the 2026 files are expected again under
        // 2027 with the prefix changed, from 2026_bal.cll to 2027_bal.cll.
        String next = c.post("/sysDictsUnitinfoCopyYear_insert.viewhigh", "text/xml", "<root><comp_code>y01</comp_code><copy_code>001</copy_code>"
                + "<acct_year>2027</acct_year><period_num>12</period_num><begin_date>2027-01-01</begin_date><end_date>2027-12-31</end_date><flag>0</flag></root>").body;
        assertTrue(next, next.contains("<msg>操作成功</msg>"));
        assertTrue(file("Data/y01/acct/001/2027/Mod/2027_bal.cll").isFile()); // the year's formula files carried over
        assertTrue(file("Data/y01/acct/001/2027/Receive").isDirectory());

        String del = c.post("/sysDictsUnitinfoCopyYear_delete.viewhigh", "text/xml",
                "<root><comp_code>y01</comp_code><copy_code>001</copy_code><acct_year>2027</acct_year></root>").body;
        assertTrue(del, del.contains("<msg>操作成功</msg>"));
        // Deleting one year removes only that year's folder and acct_year row; 2026 and its files
        // remain.
        assertFalse(file("Data/y01/acct/001/2027").exists());
        assertTrue(file("Data/y01/acct/001/2026").isDirectory());
        assertEquals("[2026]", db.queryForList("SELECT acct_year FROM acct_year WHERE comp_code = 'y01'", String.class).toString());

        c.post("/sysDictsUnitinfoCopyYear_delete.viewhigh", "text/xml",
                "<root><comp_code>y01</comp_code><copy_code>001</copy_code><acct_year>2026</acct_year></root>");
        assertFalse(file("Data/y01/acct/001").exists()); // the copy's last year: the copy goes
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM sys_copy WHERE comp_code = 'y01'", Integer.class).intValue());
    }

    @Test
    public void yearEndCloseOpensTheNextYearAndCancelRemovesIt() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        db.update("INSERT INTO sys_mod (mod_code, report_path, is_report) VALUES ('systest2', 'hrrep', 1)");
        db.update("INSERT INTO sys_copy (comp_code, copy_code, copy_name, co_code) VALUES ('y02', '001', 'c', 'H1')");
        db.update("INSERT INTO acct_year (comp_code, copy_code, acct_year, begin_date, end_date) VALUES ('y02', '001', '2025', '2025-01-01', '2025-12-31')");
        put("Data/y02/hrrep/001/2025/Mod/2025_t.cll");
        put("Data/Sys_Report_Mod/Mod/y02/001/hrTitleExamPrint1_2025.xml");
        Client c = SysTestSession.login("admin", true, "", "");
        // One template serves both requests, and %s takes the year, so closing month 12 of 2025
        // and cancelling in 2026 differ only there.
        String year = "<root><comp_code>y02</comp_code><copy_code>001</copy_code><acct_year>%s</acct_year><acct_month>12</acct_month><flag>0</flag></root>";

        String closed = c.post("/acctMonthendCloseOff_close.viewhigh", "text/xml", String.format(year, "2025")).body;

        assertTrue(closed, closed.contains("<msg>操作成功</msg>"));
        // Closing the last month of 2025 is expected to add the acct_year row 2026 and to copy
        // both year-named files with 2025 replaced by 2026, in the module folder and in the
        // print-template folder.
        assertEquals("[2025, 2026]", db.queryForList("SELECT acct_year FROM acct_year WHERE comp_code = 'y02' ORDER BY acct_year", String.class).toString());
        assertTrue(file("Data/y02/hrrep/001/2026/Mod/2026_t.cll").isFile());
        assertTrue(file("Data/Sys_Report_Mod/Mod/y02/001/hrTitleExamPrint1_2026.xml").isFile());

        String cancelled = c.post("/acctMonthendCloseOff_cancel.viewhigh", "text/xml", String.format(year, "2026")).body;

        assertTrue(cancelled, cancelled.contains("<msg>操作成功</msg>"));
        // Cancelling from 2026 undoes the close: its row and folder go, while the 2025 files stay.
        assertEquals("[2025]", db.queryForList("SELECT acct_year FROM acct_year WHERE comp_code = 'y02'", String.class).toString());
        assertFalse(file("Data/y02/hrrep/001/2026").exists());
        assertTrue(file("Data/y02/hrrep/001/2025/Mod/2025_t.cll").isFile());
    }

    @Test
    public void deleteRefusesAValueThatIsNoPlainFolderName() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        // A comp_code of '..' is no plain folder name: joined into Data/comp_code/... it would
        // point above Data, and the request is expected to be refused with the parameter error.
        String del = c.post("/sysDictsUnitinfoCopyYear_delete.viewhigh", "text/xml",
                "<root><comp_code>..</comp_code><copy_code>001</copy_code><acct_year>2026</acct_year></root>").body;
        assertTrue(del, del.contains("<error>参数错误</error>"));
    }
}
