/*
 * Runs the salary formula calculation for user hr01 through HRFunCaculateAction, once for a table
 * with seeded formulas and once for one without. Both must still answer the completion message.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

/**
 * Salary formula calculation through ActionServlet; the formulas come from the shipped
 * definition hr_salaryFunList_2Caculate, the formula SQL itself needs SQL Server.
 */
public class HrFormulaTest {

    /**
     * Fixes unit H1, copy 001, January 2026 and localCond/localCondList 0, varying only table and
     * kind. It returns the raw body for substring checks.
     */
    private static String calculate(Client c, String table, String kind) throws Exception {
        return c.post("/HRFunCaculateAction.viewhigh", "text/xml", "<root><user_id>hr01</user_id><kind_id>" + kind
                + "</kind_id><table_id>" + table + "</table_id><comp_code>H1</comp_code><copy_code>001</copy_code>"
                + "<acct_year>2026</acct_year><acct_month>01</acct_month><localCond>0</localCond><localCondList>0</localCondList></root>").body;
    }

    @Test
    public void formulasMarkedWrongAreSkippedAndTheCalculationCompletes() throws Exception {
        Client c = HrLogin.login();
        // Both formulas of kind 3 carry the 错误公式 mark in the same column, so neither is expected
        // to stop the run.
        HrLogin.sql("INSERT INTO hr_salary_fun VALUES ('H1', '001', '2026', 'hr_slr_test', 3, 1, '错误公式', '基本工资', '', ''),"
                + " ('H1', '001', '2026', 'hr_slr_test', 3, 2, '错误公式', '绩效', '', '')");

        String r = calculate(c, "hr_slr_test", "3");
        assertTrue(r, r.contains("<error>计算完成！</error>"));
        // No formulas are seeded for hr_talent, yet the run still reports completion.
        r = calculate(c, "hr_talent", "3");
        assertTrue(r, r.contains("<error>计算完成！</error>"));
    }
}
