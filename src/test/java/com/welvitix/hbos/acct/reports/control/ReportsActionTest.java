/*
 * Tests custom report definition and reading through the acctReports paths, logged in through the
 * acct fixture. A define posts a root whose attributes carry the year, report code, head row
 * count, and semicolon-separated row heights and column widths, followed by one record per cell.
 * Query and Define_load must then answer the same colgroup, thead and tbody markup. defineAndQuery
 * is public so the budget report test can run it under its own prefix.
 */
package com.welvitix.hbos.acct.reports.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.acct.ExchangeActionTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** Custom report define, load and query. */
public class ReportsActionTest {

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
    }

    /**
     * Builds one cell record from its row, column, text, type and style; every cell spans one row
     * and one column.
     */
    static String cell(int row, int col, String text, String type, String style) {
        return "<record><row_no>" + row + "</row_no><col_no>" + col + "</col_no><cell_text>" + text + "</cell_text><cell_type>"
                + type + "</cell_type><row_span>1</row_span><col_span>1</col_span><cell_style>" + style + "</cell_style></record>";
    }

    /** Defines a two-by-two report of prefix (acctReports or budgFuncReports) and answers its query. */
    public static String defineAndQuery(Client c, String prefix, String query) throws Exception {
        String head = "<root acct_year='2023' report_code='acctR1' head_num='1' report_row='20px;30px' report_col='80px;120px'>";
        // Clearing acctR1 first keeps runs independent, since this class and the budget report
        // test define the same code.
        ExchangeActionTest.db.update("delete from acct_reports_cell where report_code = 'acctR1'");
        // The first define writes two placeholder cells, one in column 3 beyond the two declared
        // widths. The second define must replace them all, which the caller checks by their
        // absence.
        String defined = c.post("/" + prefix + "Define.viewhigh", "text/xml", head + cell(1, 1, "旧", "text", "") + cell(1, 3, "旧", "text", "")
                + "</root>").body;
        assertTrue(defined, defined.contains("<msg>操作成功</msg>"));
        defined = c.post("/" + prefix + "Define.viewhigh", "text/xml", head + cell(1, 1, "项目", "text", "font-weight:bold")
                + cell(1, 2, "金额", "text", "") + cell(2, 1, "收入", "text", "") + cell(2, 2, "100", "num", "text-align:right") + "</root>").body;
        assertTrue(defined, defined.contains("<msg>操作成功</msg>"));
        // The query path is the prefix plus the query name, so acctReports and Query give
        // /acctReportsQuery.viewhigh.
        return c.post("/" + prefix + query + ".viewhigh", "text/xml", "<root><acct_year>2023</acct_year><report_code>acctR1</report_code></root>").body;
    }

    @Test
    public void defineThenQueryAndLoad() throws Exception {
        Client c = ExchangeActionTest.login();
        for (String query : new String[] {"Query", "Define_load"}) {
            String r = defineAndQuery(c, "acctReports", query);
            // head_num 1 puts row 1 in thead with the first height, 20px, and row 2 in tbody with
            // 30px. The widths 80px and 120px become the col elements in order.
            assertTrue(r, r.contains("<colgroup><col style='width:80px'></col><col style='width:120px'></col></colgroup>"
                    + "<thead><tr style='height:20px;'><th type='text' rowspan='1' colspan='1' style='font-weight:bold'>项目</th>"
                    + "<th type='text' rowspan='1' colspan='1' style=''>金额</th></tr></thead>"));
            assertTrue(r, r.contains("<tbody><tr style='height:30px;'><td type='text' rowspan='1' colspan='1' style=''>收入</td>"
                    + "<td type='num' rowspan='1' colspan='1' style='text-align:right'>100</td></tr></tbody>"));
            assertFalse(r, r.contains("旧"));
        }
    }

    @Test
    public void dollarSignAndMarkupInCellTextAreKept() throws Exception {
        Client c = ExchangeActionTest.login();
        String head = "<root acct_year='2023' report_code='acctR2' head_num='1' report_row='20px;30px' report_col='80px'>";
        // Entity-escaped markup and a dollar sign are sent so that the query can show they come
        // back exactly as sent.
        String defined = c.post("/acctReportsDefine.viewhigh", "text/xml", head + cell(1, 1, "币种", "text", "")
                + cell(2, 1, "US$", "text", "") + cell(3, 1, "R&amp;D &lt;1&gt;", "text", "") + "</root>").body;
        assertTrue(defined, defined.contains("<msg>操作成功</msg>"));
        String r = c.post("/acctReportsQuery.viewhigh", "text/xml", "<root><acct_year>2023</acct_year><report_code>acctR2</report_code></root>").body;
        assertTrue(r, r.contains("<td type='text' rowspan='1' colspan='1' style=''>US$</td>"));
        assertTrue(r, r.contains("<td type='text' rowspan='1' colspan='1' style=''>R&amp;D &lt;1&gt;</td>"));
    }

    @Test
    public void unknownReportAndEmptySave() throws Exception {
        Client c = ExchangeActionTest.login();
        String none = c.post("/acctReportsQuery.viewhigh", "text/xml", "<root><acct_year>2023</acct_year><report_code>acctNone</report_code></root>").body;
        // An unknown report code gives an empty head and body rather than an error.
        assertTrue(none, none.contains("<thead/><tbody></tbody>"));
        // A save with no records is refused with the no-data error.
        String empty = c.post("/acctTestReportsSave.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(empty, empty.contains("<error>没有需要修改的数据</error>"));
    }
}
