/*
 * Drives the data transfer action over HTTP against the budget test database. Class setup creates
 * the work table and seeds three rows for two years into budg_data_check_detail. One test posts a
 * request whose definitions copy the 2019 rows into 2025 and checks the copies. The other posts a
 * failing definition and checks that the work table keeps its row count. Both tests share the
 * static JdbcTemplate and the seeded rows.
 */
package com.welvitix.hbos.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Data transfer: the request's _predeal, _query, _insert_tmp and _insert definitions move the
 * queried rows through a work table into the local tables; a failed insert cleans the work table.
 */
public class ImpActionTest {

    private static JdbcTemplate db;

    @BeforeClass
    public static void workTable() throws Exception {
        db = BudgTestSupport.db();
        // the work table of the tests' own transfer definitions
        db.update("create table if not exists budg_test_trans_tmp (serial varchar(20), budg_item varchar(50), check_status int)");
        // Month, company and account set are fixed to '01', 'X' and 'X'; only year, item and
        // status vary between the seeded rows.
        String insert = "insert into budg_data_check_detail(acct_year, acct_month, budg_item, comp_code, copy_code, check_status)"
                + " values (?, '01', ?, 'X', 'X', ?)";
        db.update(insert, "2019", "TR1", 1);
        db.update(insert, "2019", "TR2", 2);
        // This row already sits in the target year 2025; the transfer test finds only TR1 and TR2
        // there afterwards.
        db.update(insert, "2025", "OLD", 9);
    }

    @Test
    public void movesTheQueriedRowsIntoTheLocalTable() throws Exception {
        // The XML body carries the request values the definitions use: q_year 2019 matches the
        // seeded rows, and i_year 2025 with i_month 02 appear as the year and month of the copies.
        String answer = BudgTestSupport.login().post("/budgTestTrans.viewhigh", "text/xml",
                "<root><p_year>2025</p_year><q_year>2019</q_year><i_year>2025</i_year><i_month>02</i_month></root>").body;

        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
        List<Map<String, Object>> rows = db.queryForList("select budg_item, check_status, acct_month, comp_code, copy_code"
                + " from budg_data_check_detail where acct_year = '2025' order by budg_item");
        // Exactly two 2025 rows, TR1 and TR2, so the seeded OLD row of that year is gone after the
        // transfer.
        assertEquals(2, rows.size());
        assertEquals("TR1", rows.get(0).get("budg_item"));
        // TR2 sorts second and keeps its seeded status 2.
        assertEquals(2, ((Number) rows.get(1).get("check_status")).intValue());
        assertEquals("02", rows.get(0).get("acct_month"));
        // unit="true": the unit and account set of the session follow the request values
        assertEquals("C01", rows.get(0).get("comp_code"));
        assertEquals("001", rows.get(0).get("copy_code"));
    }

    @Test
    public void failedInsertRemovesTheStagedRows() throws Exception {
        // The count is taken before the request, so the check after it holds whatever rows earlier
        // runs left in the work table.
        int staged = db.queryForObject("select count(*) from budg_test_trans_tmp", Integer.class);

        Client client = BudgTestSupport.login();
        // budgTestTransBad names a definition whose insert fails; only q_year is sent.
        String answer = client.post("/budgTestTransBad.viewhigh", "text/xml", "<root><q_year>2019</q_year></root>").body;

        assertTrue(answer, answer.contains("<error>执行数据库插入操作失败</error>"));
        assertEquals(staged, db.queryForObject("select count(*) from budg_test_trans_tmp", Integer.class).intValue());
    }
}
