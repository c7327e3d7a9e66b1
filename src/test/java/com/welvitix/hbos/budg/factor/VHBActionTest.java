/*
 * Tests the budget factor grid action through BudgTestSupport's database and login, choosing the
 * definition with subFunc. Items inserted into budg_item are selected by a code pattern such as
 * FB% and answered as rows keyed by code, followed by a second head row. Paging values and a value
 * the database rejects are also checked.
 */
package com.welvitix.hbos.budg.factor;

import static org.junit.Assert.assertTrue;

import com.welvitix.hbos.budg.BudgTestSupport;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The factor grid: rows of the request's definition, the second head of its "VH" definition. */
public class VHBActionTest {

    @Test
    public void answersRowsWithKeysAndTheSecondHead() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        // Both codes share the prefix FB, so the pattern FB% selects exactly these two rows.
        db.update("insert into budg_item(budg_item_code) values ('FB1')");
        db.update("insert into budg_item(budg_item_code) values ('FB2')");

        String answer = BudgTestSupport.login().post("/budg_factor_VHBAction.viewhigh?subFunc=budgTest", "text/xml",
                "<root><code>FB%</code></root>").body;

        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
        assertTrue(answer, answer.contains("<tbody><tr><pk><code>FB1</code></pk><td>FB1</td></tr>"
                + "<tr><pk><code>FB2</code></pk><td>FB2</td></tr></tbody>"));
        assertTrue(answer, answer.contains("<t2head><tr><th>factor</th><th>weight</th></tr></t2head>"));
    }

    @Test
    public void aLaterPageUnderAHeadRowIsAnswered() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        for (String code : new String[] { "FP1", "FP2", "FP3" }) {
            db.update("insert into budg_item(budg_item_code) values (?)", code);
        }

        // _begin 2 and _end 3 with one head row ask for a later page, which must contain FP3.
        String answer = BudgTestSupport.login().post("/budg_factor_VHBAction.viewhigh?subFunc=budgTest&isTurn=ture", "text/xml",
                "<root><code>FP%</code><_begin>2</_begin><_end>3</_end><_headRows>1</_headRows></root>").body;

        assertTrue(answer, answer.contains("<td>FP3</td>"));
    }

    @Test
    public void valueTheDatabaseRefusesIsAnsweredAsItsError() throws Exception {
        // The text twenty cannot be read as a year by the database, and the action answers with
        // the database error rather than failing.
        String answer = BudgTestSupport.login().post("/budg_factor_VHBAction.viewhigh?subFunc=budgTestYear", "text/xml",
                "<root><year>twenty</year></root>").body;

        assertTrue(answer, answer.contains("<error>数据库错！"));
    }
}
