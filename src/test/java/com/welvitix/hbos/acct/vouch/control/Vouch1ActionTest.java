/*
 * Tests voucher entry through the acctVouch paths as a logged-in client. This covers inserting
 * vouchers, saving a row's bank item, loading, editing, paging, printing, charging against, and
 * saving templates. newVoucher posts rows built by row and reads the new voucher's id back as the
 * largest vouch_id. Later requests pass that id, and checks compare fragments of the answers or
 * query the tables directly.
 */
package com.welvitix.hbos.acct.vouch.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.acct.ExchangeActionTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Vouchers: entry, auxiliary items, load, edit, paging, print and charge against. */
public class Vouch1ActionTest {

    static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        ExchangeActionTest.start();
        db = ExchangeActionTest.db;
    }

    /**
     * Builds one detail record. defineId ties the row to auxiliary items saved under that id, as
     * the bank item save below shows.
     */
    static String row(int no, String summary, String subj, String debit, String credit, String defineId) {
        return "<record><vouch_row>" + no + "</vouch_row><summary>" + summary + "</summary><subj_code>" + subj + "</subj_code><debit>"
                + debit + "</debit><credit>" + credit + "</credit><define_id>" + defineId + "</define_id></record>";
    }

    static String post(Client c, String path, String body) throws Exception {
        return c.post(path, "text/xml", body).body;
    }

    static int newVoucher(Client c, String date, String rows) throws Exception {
        String r = post(c, "/acctVouchInsert.viewhigh", "<root vouch_date='" + date + "' vouch_bill_num='2'>" + rows + "</root>");
        assertTrue(r, r.contains("<msg>操作成功</msg>"));
        // The new id is read back as the largest vouch_id, so no other voucher may be inserted
        // between the post and this query.
        return db.queryForObject("select max(vouch_id) from acct_vouch", Integer.class);
    }

    @Test
    public void enterEditPageAndPrint() throws Exception {
        Client c = ExchangeActionTest.login();
        // The first voucher balances 100 against 100 and gives its rows define ids acctD1 and
        // acctD2. The second balances 40 against 40.
        int first = newVoucher(c, "2023-05-02", row(1, "收货款", "1002", "100", "0", "acctD1") + row(2, "收货款", "1122", "0", "100", "acctD2"));
        int second = newVoucher(c, "2023-05-09", row(1, "付电费", "6602", "40", "0", "") + row(2, "付电费", "1002", "0", "40", ""));
        // The vouchers are numbered in insert order, so the first gets 1 and the second 2.
        assertEquals("[1, 2]", db.queryForList("select vouch_no from acct_vouch where vouch_id in (?, ?) order by vouch_id",
                Integer.class, first, second).toString());

        // The bank item is saved under define id acctD1, given in the query string.
        String bank = post(c, "/acctVouchInsert_bankSave.viewhigh?define_id=acctD1",
                "<root><record><item_code>01</item_code><bill_no>Z1</bill_no><occur_date>2023-05-02</occur_date><amount>100</amount></record></root>");
        assertTrue(bank, bank.contains("<msg>操作成功</msg>") && bank.contains("<td>acctD1</td>"));

        String loaded = post(c, "/acctVouchSave_load.viewhigh", "<root><vouch_id>" + first + "</vouch_id></root>");
        assertTrue(loaded, loaded.contains("<root vouch_no='1' vouch_date='2023-05-02' vouch_bill_num='2' maker='acct01'"));
        assertTrue(loaded, loaded.contains("<td>1</td><td>收货款</td><td>1002</td><td>100.00</td>"));
        // On the loaded page the cell after the 100.00 debit holds the row's new define id,
        // captured so the edited row can be saved under it.
        Matcher m = Pattern.compile("<td>100.00</td><td>(\\d+)</td>").matcher(loaded);
        assertTrue(loaded, m.find());
        // the row's bank item is copied under the row's new define id, where the page edits it
        assertEquals(Integer.valueOf(1), db.queryForObject("select count(*) from acct_vouch_asst where define_id = ? and bill_no = 'Z1'",
                Integer.class, m.group(1)));

        // The edit raises the debit to 150 and adds a third row crediting 50, so debits of 150
        // equal credits of 100 plus 50.
        String saved = post(c, "/acctVouchSave.viewhigh", "<root vouch_id='" + first + "' vouch_bill_num='3' vouch_date='2023-05-03'>"
                + row(1, "收货款", "1002", "150", "0", m.group(1)) + row(2, "收货款", "1122", "0", "100", "")
                + row(3, "收货款", "6001", "0", "50", "") + "</root>");
        assertTrue(saved, saved.contains("<msg>操作成功</msg>"));
        assertEquals(Integer.valueOf(3), db.queryForObject("select count(*) from acct_vouch_detail where vouch_id = ?", Integer.class, first));

        // dir 1 turns to the voucher after first, which must be second.
        String next = post(c, "/acctVouchSave_turnPage.viewhigh", "<root><dir>1</dir><vouch_id>" + first + "</vouch_id></root>");
        assertTrue(next, next.contains("<pk><vouch_id>" + second + "</vouch_id></pk><td>2</td>"));

        String print = post(c, "/acctVouchPrint.viewhigh", "<root><from>2023-05-01</from><to>2023-05-31</to></root>");
        // Splitting on <table> gives one more part than there are tables, so 2 means both May
        // vouchers are printed.
        assertEquals(print, 2, print.split("<table>").length - 1);
        // The edited total of 150.00 is printed in words as well as in figures.
        assertTrue(print, print.contains("<sum><td>合计：</td><td>壹佰伍拾元整</td><td>150.00</td><td>150.00</td></sum>"));

        String against = post(c, "/acctVouchSave_chargeAgainst.viewhigh", "<root><vouch_id>" + second + "</vouch_id></root>");
        assertTrue(against, against.contains("<msg>冲销成功</msg>"));
        // A second charge against the same voucher must fail.
        against = post(c, "/acctVouchSave_chargeAgainst.viewhigh", "<root><vouch_id>" + second + "</vouch_id></root>");
        assertTrue(against, against.contains("<error>冲销失败</error>"));
    }

    @Test
    public void printAmountOfTensOfMillions() throws Exception {
        Client c = ExchangeActionTest.login();
        // An amount of fifteen million checks the amount in words at the ten-million range.
        newVoucher(c, "2023-09-05", row(1, "购设备", "1601", "15000000", "0", "") + row(2, "购设备", "1002", "0", "15000000", ""));
        String print = post(c, "/acctVouchPrint.viewhigh", "<root><from>2023-09-01</from><to>2023-09-30</to></root>");
        assertTrue(print, print.contains("<td>合计：</td><td>壹仟伍佰万元整</td><td>15000000.00</td>"));
    }

    @Test
    public void loadVoucherWithDollarInSummary() throws Exception {
        Client c = ExchangeActionTest.login();
        // A dollar sign in the summary must come back unchanged when the voucher is loaded.
        int id = newVoucher(c, "2023-10-10", row(1, "付US$货款", "2202", "10", "0", "") + row(2, "付US$货款", "1002", "0", "10", ""));
        String loaded = post(c, "/acctVouchSave_load.viewhigh", "<root><vouch_id>" + id + "</vouch_id></root>");
        assertTrue(loaded, loaded.contains("<td>付US$货款</td><td>2202</td>"));
    }

    @Test
    public void checkedVoucherEmptyEntryAndTemplateNames() throws Exception {
        Client c = ExchangeActionTest.login();
        int id = newVoucher(c, "2023-06-01", row(1, "摘要", "1001", "1", "0", ""));
        // Marking the voucher checked directly in the table makes the following save be refused.
        db.update("update acct_vouch set is_check = 1 where vouch_id = ?", id);
        String refused = post(c, "/acctVouchSave.viewhigh", "<root vouch_id='" + id + "' vouch_bill_num='1' vouch_date='2023-06-01'>"
                + row(1, "摘要", "1001", "2", "0", "") + "</root>");
        assertTrue(refused, refused.contains("凭证已审核，不能修改"));

        // A voucher with no rows is refused.
        String empty = post(c, "/acctVouchInsert.viewhigh", "<root vouch_date='2023-06-02' vouch_bill_num='0'></root>");
        assertTrue(empty, empty.contains("<error>没有需要添加的数据</error>"));

        String tpl = "<root template_year='2023' template_name='acct收款' cover='0'>"
                + "<record><row_no>1</row_no><summary>收款</summary><subj_code>1002</subj_code><debit>0</debit><credit>0</credit></record></root>";
        assertTrue(post(c, "/acctVouchTemplateSave.viewhigh", tpl).contains("<msg>操作成功</msg>"));
        // A template name already used for the year is refused while cover is 0 and overwritten
        // when cover is 1.
        assertTrue(post(c, "/acctVouchTemplateSave.viewhigh", tpl).contains("凭证模板已存在"));
        assertTrue(post(c, "/acctVouchTemplateSave.viewhigh", tpl.replace("cover='0'", "cover='1'")).contains("<msg>操作成功</msg>"));
    }
}
