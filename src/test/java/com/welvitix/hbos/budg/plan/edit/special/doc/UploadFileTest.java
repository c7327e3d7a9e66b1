/*
 * Drives the plan screen's document upload and the item delete over HTTP. The first test adds
 * documents with flag=0, is refused a repeated show name, and then deletes the whole item through
 * UploadDelete. It checks that the item row, its budg_dept row, its document rows and their files
 * under upload/budg are all gone. The second test sets up a document row whose file was never
 * written and expects the delete to report failure and keep the item. The item codes PA1 and PA2
 * keep the two tests' data apart.
 */
package com.welvitix.hbos.budg.plan.edit.special.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Budget item documents, added through the plan screen and removed with their item. */
public class UploadFileTest {

    @Test
    public void addsDocumentsOfAnItemAndDeletesThemWithTheItem() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        // The item and its budg_dept row are inserted so that the delete has rows in both tables
        // to remove, and the last assertions check both.
        db.update("insert into budg_item(budg_item_code) values ('PA1')");
        db.update("insert into budg_dept(budg_item_code) values ('PA1')");
        Client client = BudgTestSupport.login();
        // suffix is left open so that each upload appends its own extension and show_name.
        String add = "/budg_plan_edit_special_doc_UploadFile.viewhigh?flag=0&budg_item_code=PA1&suffix=";

        assertTrue(BudgTestSupport.upload(client, add + "doc&show_name=plan", "a.doc", "plan text").body.contains("添加成功！"));
        assertTrue(BudgTestSupport.upload(client, add + "txt&show_name=cost", "b.txt", "cost text").body.contains("添加成功！"));
        // a show name may be used once within an item
        assertTrue(BudgTestSupport.upload(client, add + "doc&show_name=plan", "c.doc", "again").body.contains("档案的显示名称不能重复！"));

        // The rows are ordered by elec_doc_id, so the first row is the .doc added first and the
        // second is the .txt.
        List<Map<String, Object>> rows = db.queryForList(
                "select show_name, elec_doc_name from budg_item_elec_doc where budg_item_code = 'PA1' order by elec_doc_id");
        assertEquals(2, rows.size());
        File dir = new File(WebAppFixture.webRoot(), "upload/budg");
        File first = new File(dir, (String) rows.get(0).get("elec_doc_name"));
        File second = new File(dir, (String) rows.get(1).get("elec_doc_name"));
        // A stored name is the item code, an underscore, a number and the request's suffix, as in
        // PA1_<n>.doc. The number itself is not pinned.
        assertTrue(first.getName(), first.getName().matches("PA1_\\d+\\.doc"));
        assertTrue(second.getName(), second.getName().matches("PA1_\\d+\\.txt"));
        assertEquals("plan text", new String(Files.readAllBytes(first.toPath()), "UTF-8"));
        assertEquals("cost text", new String(Files.readAllBytes(second.toPath()), "UTF-8"));

        // UploadDelete takes the item code as id, not a document id.
        String answer = client.get("/budg_plan_edit_special_UploadDelete.viewhigh?id=PA1").body;

        assertTrue(answer, answer.contains("删除成功！"));
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(0, db.queryForObject("select count(*) from budg_item_elec_doc where budg_item_code = 'PA1'", Integer.class).intValue());
        assertEquals(0, db.queryForObject("select count(*) from budg_dept where budg_item_code = 'PA1'", Integer.class).intValue());
        assertEquals(0, db.queryForObject("select count(*) from budg_item where budg_item_code = 'PA1'", Integer.class).intValue());
    }

    @Test
    public void itemWhoseDocumentFileIsMissingIsKept() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        db.update("insert into budg_item(budg_item_code) values ('PA2')");
        // PA2_0.doc is never written to disk, so the delete finds no file for this row.
        db.update("insert into budg_item_elec_doc(budg_item_code, show_name, elec_doc_name) values ('PA2', 'gone', 'PA2_0.doc')");

        String answer = BudgTestSupport.login().get("/budg_plan_edit_special_UploadDelete.viewhigh?id=PA2").body;

        assertTrue(answer, answer.contains("删除不成功！"));
        // The item row survives because one of its document files could not be removed.
        assertEquals(1, db.queryForObject("select count(*) from budg_item where budg_item_code = 'PA2'", Integer.class).intValue());
    }
}
