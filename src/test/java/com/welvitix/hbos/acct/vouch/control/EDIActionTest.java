/*
 * Tests voucher EDI import against a configuration file the test writes at
 * C:/HBOSConfig/EDIVouch.xml and removes after the class, along with its two parent folders. Sheet
 * acctE1 has check, import and delete statements, all working on acct_vouch_edi_log. Importing
 * inserts a log row, checking reads it back and deleting removes it. Sheet acctE2 has only a check
 * statement. The import test runs these steps in order in one method, because each step depends on
 * the row the previous step left.
 */
package com.welvitix.hbos.acct.vouch.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.acct.ExchangeActionTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Voucher EDI import from the sheets of the configuration at the fixed path the code names
 * (Preference.getConfigName, "C:/HBOSConfig/EDIVouch.xml": relative to the working folder off
 * Windows; the test writes its own there), and the EDI log (EDILogAction).
 */
public class EDIActionTest {

    static final File CONFIG = new File("C:/HBOSConfig/EDIVouch.xml");

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
        CONFIG.getParentFile().mkdirs();
        // Check and delete share this filter on sheet code, date and operator, so both touch only
        // the row that the import wrote.
        String where = " WHERE sheet_code = ? AND log_date = CAST(? AS DATE) AND oper = ?";
        // The import sets log_id to one more than the current maximum, or 1 when the table is
        // empty. It always records a row count of 2 and the note 收费, which the log page checks
        // expect.
        Files.write(CONFIG.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><root><sheet code='acctE1' name='收费凭证'>"
                + "<check_sql><![CDATA[SELECT log_id AS \"_log_id\", sheet_code, row_count FROM acct_vouch_edi_log" + where + "]]></check_sql>"
                + "<import_sql><![CDATA[INSERT INTO acct_vouch_edi_log (sheet_code, log_date, oper, log_id, row_count, note) SELECT"
                + " CAST(? AS NVARCHAR(50)), CAST(? AS DATE), CAST(? AS NVARCHAR(20)), COALESCE(MAX(log_id), 0) + 1, 2, '收费' FROM acct_vouch_edi_log]]></import_sql>"
                + "<delete_sql><![CDATA[DELETE FROM acct_vouch_edi_log" + where + "]]></delete_sql></sheet>"
                + "<sheet code='acctE2' name='药品凭证'><check_sql><![CDATA[SELECT 1]]></check_sql></sheet></root>").getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void removeConfig() {
        // File.delete removes a folder only when it is empty, so the folders are deleted innermost
        // first, and any folder still holding other files is left in place.
        CONFIG.delete();
        CONFIG.getParentFile().delete();
        CONFIG.getParentFile().getParentFile().delete();
    }

    @Test
    public void importCheckLogAndDelete() throws Exception {
        Client c = ExchangeActionTest.login();
        String values = "<code>acctE1</code><date>2023-07-01</date><oper>acct01</oper>";
        String sheets = c.post("/globalAcctVouchEDIGen_select.viewhigh", "text/xml", "<root><date>2023-07-01</date></root>").body;
        // The sheet list echoes the requested date beside the first sheet.
        assertTrue(sheets, sheets.contains("<tr><td>acctE1</td><td>收费凭证</td><td>2023-07-01</td></tr><tr><td>acctE2</td><td>药品凭证</td>"));

        String imported = c.post("/acctVouchEDIGen_import.viewhigh", "text/xml", "<root>" + values + "</root>").body;
        assertTrue(imported, imported.contains("<msg>操作成功</msg>"));
        String checked = c.post("/acctVouchEDIGen_check.viewhigh", "text/xml", "<root>" + values + "</root>").body;
        assertTrue(checked, checked.contains("<td>acctE1</td><td>2</td>"));

        String log = c.post("/acctVouchEDIMaintain_select.viewhigh", "text/xml", "<root><from>2023-07-01</from><to>2023-07-01</to></root>").body;
        assertTrue(log, log.contains("<td>2023-07-01</td><td>acctE1</td><td>acct01</td><td>2</td><td>收费</td>"));
        // Pulls the generated log_id out of the log page so that its cell view can be requested.
        String id = log.replaceAll("(?s).*<log_id>(\\d+)</log_id>.*", "$1");
        String cells = c.post("/acctVouchEDIMaintain_select_append.viewhigh", "text/xml",
                "<root><id>" + id + "</id><rows>22px</rows><cols>80px;60px</cols></root>").body;
        assertTrue(cells, cells.contains("<colgroup><col style='width:80px'></col><col style='width:60px'></col></colgroup><tbody>"
                + "<tr style='height:22px;'><td rowspan='1' colspan='1' style=''>2023-07-01</td><td rowspan='1' colspan='1' style=''>acctE1</td>"));

        String deleted = c.post("/acctVouchEDIGen_delete.viewhigh", "text/xml", "<root>" + values + "</root>").body;
        assertTrue(deleted, deleted.contains("<msg>操作成功</msg>"));
        checked = c.post("/acctVouchEDIGen_check.viewhigh", "text/xml", "<root>" + values + "</root>").body;
        // Once the log row is deleted, the check no longer lists the sheet.
        assertFalse(checked, checked.contains("acctE1"));
    }

    @Test
    public void logPageWithoutBranchIsRefused() throws Exception {
        String r = ExchangeActionTest.login().post("/acctVouchEDIMaintain.viewhigh", "text/xml", "<root></root>").body;
        // The bare page path, with no branch suffix, is refused with an error that names it.
        assertTrue(r, r.contains("<error>此业务分支：acctVouchEDIMaintain未能处理</error>"));
    }
}
