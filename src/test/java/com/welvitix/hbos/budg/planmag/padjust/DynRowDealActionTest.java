package com.welvitix.hbos.budg.planmag.padjust;

import static org.junit.Assert.assertTrue;

import com.welvitix.hbos.budg.BudgTestSupport;

import org.junit.Test;

/**
 * Dynamic rows. Their SQL (#dynRowTemp) is SQL Server itself; here only what runs before the
 * database: a request without a record is answered without touching it.
 */
public class DynRowDealActionTest {

    @Test
    public void requestWithoutRecordHasNothingToUpdate() throws Exception {
        String answer = BudgTestSupport.login().post("/budgTestDynRow.viewhigh", "text/xml",
                "<root><acct_year>2024</acct_year></root>").body;

        assertTrue(answer, answer.contains("<error>无更新数据，请重试！</error>"));
    }
}
