/*
 * Exercises the performance screen's document action over HTTP against the real upload folder and
 * database. Each test first writes files under upload/budg and inserts matching budg_item_elec_doc
 * rows, then reads back the generated elec_doc_id and logs in. The requests carry a flag: flag=2
 * replaces a document's file and show name, and flag=1 deletes one document by id. The assertions
 * check the response message, the files on disk and the row afterwards. The item codes PF1 and PF2
 * and their file names differ, so what one test leaves in the shared folder and tables does not
 * disturb the other.
 */
package com.welvitix.hbos.budg.perform.special.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Budget item documents on the performance screen: a document's file is replaced and a
 * document deleted. (Its insert is SQL Server's "insert" without "into".)
 */
public class UploadFileTest {

    @Test
    public void replacesTheFileOfADocumentAndDeletesAnother() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        File dir = new File(WebAppFixture.webRoot(), "upload/budg");
        dir.mkdirs();
        // The old files are written first, so the later assertFalse checks prove the action
        // removed them rather than that they never existed.
        Files.write(new File(dir, "PF1_1.doc").toPath(), "old".getBytes("UTF-8"));
        Files.write(new File(dir, "PF1_2.doc").toPath(), "other".getBytes("UTF-8"));
        db.update("insert into budg_item_elec_doc(budg_item_code, show_name, elec_doc_name) values ('PF1', 'first', 'PF1_1.doc')");
        db.update("insert into budg_item_elec_doc(budg_item_code, show_name, elec_doc_name) values ('PF1', 'second', 'PF1_2.doc')");
        // The database assigns elec_doc_id, so it is read back through the unique file name
        // instead of being assumed.
        int first = db.queryForObject("select elec_doc_id from budg_item_elec_doc where elec_doc_name = 'PF1_1.doc'", Integer.class);
        int second = db.queryForObject("select elec_doc_id from budg_item_elec_doc where elec_doc_name = 'PF1_2.doc'", Integer.class);
        Client client = BudgTestSupport.login();
        // flag=2 with is_file=1 and suffix=pdf asks for the file of document first to be replaced;
        // each request below appends its own show_name.
        String update = "/budg_perform_special_doc_UploadFile.viewhigh?flag=2&budg_item_code=PF1&is_file=1&suffix=pdf&elec_doc_id=" + first;

        // the show name of the other document is refused
        assertTrue(BudgTestSupport.upload(client, update + "&show_name=second", "n.pdf", "new").body.contains("档案的显示名称不能重复！"));
        // The second attempt uses an unused show name, so the replacement goes through.
        String answer = BudgTestSupport.upload(client, update + "&show_name=renamed", "n.pdf", "new").body;

        assertTrue(answer, answer.contains("修改成功！"));
        // The stored name keeps its stem and takes the request's suffix: PF1_1.doc becomes
        // PF1_1.pdf, and the .doc file is gone.
        assertFalse(new File(dir, "PF1_1.doc").exists());
        assertEquals("new", new String(Files.readAllBytes(new File(dir, "PF1_1.pdf").toPath()), "UTF-8"));
        Map<String, Object> row = db.queryForMap("select show_name, elec_doc_name from budg_item_elec_doc where elec_doc_id = " + first);
        assertEquals("renamed", row.get("show_name"));
        assertEquals("PF1_1.pdf", row.get("elec_doc_name"));

        // flag=1 deletes by the id parameter, here the second document, while the renamed first
        // one stays.
        answer = client.get("/budg_perform_special_doc_UploadFile.viewhigh?flag=1&id=" + second).body;

        assertTrue(answer, answer.contains("删除成功！"));
        assertFalse(new File(dir, "PF1_2.doc").exists());
        // Only the renamed first row remains for PF1, so the count is 1.
        assertEquals(1, db.queryForObject("select count(*) from budg_item_elec_doc where budg_item_code = 'PF1'", Integer.class).intValue());
    }

    @Test
    public void keepsTheOldFileWhenTheReplacementIsRefused() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        File dir = new File(WebAppFixture.webRoot(), "upload/budg");
        dir.mkdirs();
        Files.write(new File(dir, "PF2_1.doc").toPath(), "old".getBytes("UTF-8"));
        db.update("insert into budg_item_elec_doc(budg_item_code, show_name, elec_doc_name) values ('PF2', 'plan', 'PF2_1.doc')");
        // This test has a single document, so its id is the one the refused replacement targets.
        int id = db.queryForObject("select elec_doc_id from budg_item_elec_doc where elec_doc_name = 'PF2_1.doc'", Integer.class);

        // the replacement arrives without any file content, so the upload fails
        String answer = BudgTestSupport.login().post("/budg_perform_special_doc_UploadFile.viewhigh?flag=2&budg_item_code=PF2"
                + "&is_file=1&suffix=pdf&show_name=plan&elec_doc_id=" + id, "multipart/form-data", "").body;

        // A refused replacement must leave the old file's bytes and the row's elec_doc_name
        // exactly as they were.
        assertTrue(answer, answer.contains("修改失败！"));
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "PF2_1.doc").toPath()), "UTF-8"));
        assertEquals("PF2_1.doc", db.queryForObject("select elec_doc_name from budg_item_elec_doc where elec_doc_id = " + id, String.class));
    }
}
