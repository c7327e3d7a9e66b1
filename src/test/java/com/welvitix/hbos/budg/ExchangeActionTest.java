/*
 * Tests budget data exchange using the acct fixture's database and login. It checks the sheet list
 * read from the test's own configuration, and it checks a month for which no start and end dates
 * can be read, which answers an error naming that month.
 */
package com.welvitix.hbos.budg;

import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Budget external data import: hbos/budg2/importbudg.xml (the test's own) and the named
 * request values; the month's dates are read with SQL Server's convert(.., 120).
 */
public class ExchangeActionTest {

    @BeforeClass
    public static void start() throws Exception {
        // The only setup needed is the acct fixture's start, which opens the shared database and
        // web app.
        com.welvitix.hbos.acct.ExchangeActionTest.start();
    }

    @Test
    public void sheetsAndMonthWithoutReadablePeriod() throws Exception {
        Client c = com.welvitix.hbos.acct.ExchangeActionTest.login();
        String sheets = c.post("/budgExecDataExchange_initSelect.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(sheets, sheets.contains("<root><para code='acctb1' value='预算执行'/></root>"));

        String check = c.post("/budgExecDataExchange_check.viewhigh", "text/xml",
                "<root><year_month>202303</year_month><ipt_report>acctb1</ipt_report><comp_code>acctC1</comp_code>"
                + "<copy_code>001</copy_code></root>").body;
        assertTrue(check, check.contains("<error>没有找到 202303 所对应的起止日期!</error>"));
    }
}
