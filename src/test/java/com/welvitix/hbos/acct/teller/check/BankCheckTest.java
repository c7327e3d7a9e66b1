/*
 * Tests bank reconciliation on four rows of subject acct1002, inserted at class start with check
 * ids 9001 to 9004. Two rows are bank-side (B) and two are voucher-side (V), and they form two
 * pairs. Saving check numbers marks only the pair whose amounts balance. Further requests read the
 * same rows as open items, as HTML panes and as ledgers, each checked by markup fragments.
 */
package com.welvitix.hbos.acct.teller.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.acct.ExchangeActionTest;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bank reconciliation and ledgers: saving check numbers and checking the pairs
 * (acctRunCheck_save, acctRunCheck_save_check), the statement and ledger panes written as HTML
 * (bank SelectAction, SelectAction2), the run views (CheckAction, CheckAction5) and the ledgers
 * (Record, AuditReseDetail) on the test's own definitions (src/test/webapp, test-acct.xml).
 */
public class BankCheckTest {

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
        // Removing the subject's rows first lets the fixed check ids be inserted again on every
        // run.
        ExchangeActionTest.db.update("delete from acct_bank_check where subj_code = 'acct1002'");
        // Pair K1 balances: 9001 has a bank debit of 100 and 9003 a voucher credit of 100. Pair K2
        // does not: 9002 credits 50 but 9004 debits 40.
        ExchangeActionTest.db.update("insert into acct_bank_check (check_id, comp_code, copy_code, acct_year, subj_code, side,"
                + " occur_date, settle_code, bill_no, vouch_no, summary, debit, credit) values"
                + " (9001, 'acctC1', '001', '2023', 'acct1002', 'B', '2023-03-02', '01', 'Z1', null, '收货款', 100, 0),"
                + " (9002, 'acctC1', '001', '2023', 'acct1002', 'B', '2023-03-05', '02', 'Z2', null, '付电费', 0, 50),"
                + " (9003, 'acctC1', '001', '2023', 'acct1002', 'V', '2023-03-02', '01', 'Z1', '记-1', '收货款', 0, 100),"
                + " (9004, 'acctC1', '001', '2023', 'acct1002', 'V', '2023-03-06', '02', 'Z2', '记-2', '付电费', 40, 0)");
    }

    @Test
    public void saveChecksBalancedPairsOnly() throws Exception {
        Client c = ExchangeActionTest.login();
        String saved = ExchangeActionTest.send(c, "acctRunCheck_save",
                "<record><check_no>K1</check_no><check_id>9001</check_id></record><record><check_no>K1</check_no><check_id>9003</check_id></record>"
                + "<record><check_no>K2</check_no><check_id>9002</check_id></record><record><check_no>K2</check_no><check_id>9004</check_id></record>");
        assertTrue(saved, saved.contains("<msg>操作成功</msg>"));
        List<Integer> checked = ExchangeActionTest.db.queryForList(
                "select is_check from acct_bank_check where subj_code = 'acct1002' order by check_id", Integer.class);
        // Ordered by check_id, the result is 1 for the balanced 9001 and 9003 and 0 for the
        // unbalanced 9002 and 9004.
        assertEquals("[1, 0, 1, 0]", checked.toString());

        // The answer lists the still-open K2 pair, each row keyed by its check_id.
        String open = c.post("/acctRunCheck.viewhigh?type=1", "text/xml", "<root><subj>acct1002</subj></root>").body;
        assertTrue(open, open.contains("<tr><pk><check_id>9002</check_id></pk><td>B</td><td>付电费</td></tr>"
                + "<tr><pk><check_id>9004</check_id></pk><td>V</td><td>付电费</td></tr>"));

        // An empty record list is refused, and an unknown subject answers that there are no
        // records.
        String none = ExchangeActionTest.send(c, "acctRunCheck_save", "");
        assertTrue(none, none.contains("<error>没有需要修改的数据</error>"));
        String unknownSubject = c.post("/acctRunCheck.viewhigh?type=1", "text/xml", "<root><subj>acct9999</subj></root>").body;
        assertTrue(unknownSubject, unknownSubject.contains("<msg>无记录</msg>"));
    }

    @Test
    public void statementAndLedgerPanes() throws Exception {
        Client c = ExchangeActionTest.login();
        // Both pane actions must write the same HTML for the same subject.
        for (String name : new String[] {"acct_bank_SelectAction", "acctTestSelect2"}) {
            String html = ExchangeActionTest.send(c, name, "<subj>acct1002</subj>");
            assertTrue(html, html.contains("银行对账单") && html.contains("银行账"));
            assertTrue(html, html.contains("<TD noWrap='true' align='RIGHT'>100.00</TD>"));
            // Voucher-side rows link to their voucher by vouch_no, with + as the edit mask.
            assertTrue(html, html.contains("openVouchDlg(\"<vouch_id>记-1</vouch_id><edit_mask>+</edit_mask>\")"));
            // The check_id key is written entity-escaped inside a value attribute.
            assertTrue(html, html.contains("value='&lt;check_id&gt;9002&lt;/check_id&gt;'"));
        }

        String both = ExchangeActionTest.send(c, "acctTestCheck5", "<subj>acct1002</subj>");
        // The answer joins two panes with this separator string. The first pane lists bank rows
        // and the second voucher rows, so 9003 may appear only in the second.
        String[] panes = both.split("__=__3ff51ca139496acbb__=_SEP_");
        assertEquals(both, 2, panes.length);
        assertTrue(panes[0], panes[0].contains("<td>收货款</td>") && !panes[0].contains("9003"));
        assertTrue(panes[1], panes[1].contains("<pk><check_id>9003</check_id></pk>"));
    }

    @Test
    public void ledgersCarryTheYearHead() throws Exception {
        Client c = ExchangeActionTest.login();
        // Each ledger's head shows the year 2023 taken from the date or year sent, and the body
        // lists the matching vouchers.
        String record = ExchangeActionTest.send(c, "acctTestRecord", "<startdate>2023-03-01</startdate>");
        assertTrue(record, record.contains("<th colspan='2'>2023年</th>") && record.contains("<td>记-2</td>"));
        String rese = ExchangeActionTest.send(c, "acctTestAuditRese", "<acct_year>2023</acct_year>");
        assertTrue(rese, rese.contains("2023年</th>") && rese.contains("<td>记-1</td>"));
    }
}
