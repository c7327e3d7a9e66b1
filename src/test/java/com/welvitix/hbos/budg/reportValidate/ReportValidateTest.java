/*
 * Posts XML requests to the report validation actions and reads the answer text. The request
 * helper fixes the year, item, company and copy codes and varies only the month. The rows in
 * budg_data_check_detail are three for month 03, with statuses 1, 2 and 0, and one for month 04
 * with status 0. The count in the msg element and the listed td cells show which rows count as
 * failed checks.
 */
package com.welvitix.hbos.budg.reportValidate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Report validation: failed checks of the period are listed, a clean period passes, a failed check procedure is an error. */
public class ReportValidateTest {

    /**
     * Builds the request body for 2024 and the given month, using the same item, company and copy
     * codes as the inserted rows.
     */
    private static String request(String month) {
        return "<root><acct_year>2024</acct_year><acct_month>" + month + "</acct_month><budg_item>RV1</budg_item>"
                + "<comp_code>C01</comp_code><copy_code>001</copy_code></root>";
    }

    @Test
    public void listsTheFailedChecksOfAPeriod() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        String insert = "insert into budg_data_check_detail(acct_year, acct_month, budg_item, comp_code, copy_code, check_status)"
                + " values ('2024', ?, 'RV1', 'C01', '001', ?)";
        // Status 0 counts as passed. Month 03 therefore has two failing rows, so its answer
        // reports 2 and lists only 1 and 2, while month 04 holds a single 0 row and passes.
        db.update(insert, "03", 1);
        db.update(insert, "03", 2);
        db.update(insert, "03", 0);
        db.update(insert, "04", 0);
        Client client = BudgTestSupport.login();

        String answer = client.post("/budgTestValidate.viewhigh", "text/xml", request("03")).body;

        assertTrue(answer, answer.contains("<msg>2校验数据结果集</msg>"));
        assertTrue(answer, answer.contains("<td>1</td>"));
        assertTrue(answer, answer.contains("<td>2</td>"));
        assertFalse(answer, answer.contains("<td>0</td>"));

        answer = client.post("/budgTestValidate.viewhigh", "text/xml", request("04")).body;

        assertTrue(answer, answer.contains("<msg>0通过校验</msg>"));

        // a check procedure that fails stops the validation
        answer = client.post("/budgTestValidateProc.viewhigh", "text/xml", request("03")).body;

        assertTrue(answer, answer.contains("<error>数据库操作失败，请重试！</error>"));
    }
}
