/*
 * Runs the acct report define-and-query helper under the budgFuncReports prefix, so budget reports
 * must answer the same bold head cell and right-aligned number cell for the same two-by-two
 * report.
 */
package com.welvitix.hbos.budg.func.reports.control;

import static org.junit.Assert.assertTrue;

import com.welvitix.hbos.acct.ExchangeActionTest;
import com.welvitix.hbos.acct.reports.control.ReportsActionTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** Budget custom report define and query. */
public class BudgReportsActionTest {

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
    }

    @Test
    public void defineThenQuery() throws Exception {
        String r = ReportsActionTest.defineAndQuery(ExchangeActionTest.login(), "budgFuncReports", "Query");
        assertTrue(r, r.contains("<th type='text' rowspan='1' colspan='1' style='font-weight:bold'>项目</th>")
                && r.contains("<td type='num' rowspan='1' colspan='1' style='text-align:right'>100</td></tr></tbody>"));
    }
}
