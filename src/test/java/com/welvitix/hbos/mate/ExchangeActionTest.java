package com.welvitix.hbos.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Materials external data import: the sheets of hbos/mate/importmate.xml (the test's own)
 * run for the dates of the accounting month (acct_year_period) and the chosen file.
 */
public class ExchangeActionTest {

    @BeforeClass
    public static void start() throws Exception {
        com.welvitix.hbos.acct.ExchangeActionTest.start();
    }

    @Test
    public void failedImportIsNotReportedAsSuccess() throws Exception {
        org.springframework.jdbc.core.JdbcTemplate db = com.welvitix.hbos.acct.ExchangeActionTest.db;
        db.update("delete from acct_test_dst where oper = 'acct01'");
        Client c = com.welvitix.hbos.acct.ExchangeActionTest.login();

        String sheets = c.post("/mateAssinfoOuter_select.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(sheets, sheets.contains("<para code='acctm1' value='入库单'/>"));

        // the month's dates come from acct_year_period through SQL Server's convert(.., 120): on the
        // stand-in (as for a month without a period) they cannot be read, and nothing is imported
        String failed = c.post("/mateAssinfoOuter_import.viewhigh", "text/xml",
                "<root><ym>202303</ym><code>acctm1</code><clean>0</clean><force>1</force><file>m.mdb</file></root>").body;
        assertTrue(failed, failed.startsWith("<root><error>数据导入错误:"));
        assertEquals(0, (int) db.queryForObject("select count(*) from acct_test_dst where oper = 'acct01'", Integer.class));
    }
}
