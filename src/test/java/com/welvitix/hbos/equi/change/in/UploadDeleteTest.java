/*
 * Builds inbound document IN1 with one detail line and one equipment record, S1. Four upload
 * actions then attach documents, an equipment picture, an accessory and a fitting picture before
 * the inbound document is deleted. The first test checks that the picture and accessory files
 * under upload/equi are removed. It also checks that the equipment, accessory, money source,
 * inbound and detail rows are gone. The second test starts from records whose files are only
 * partly present and checks that no record still names a file. IN1/S1 and IN2/S2 keep the two
 * tests apart.
 */
package com.welvitix.hbos.equi.change.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Documents of an inbound document, the picture and accessories of its equipment, and the
 * delete of the inbound document that removes them all with their files.
 */
public class UploadDeleteTest {

    @Test
    public void inboundDocumentIsDeletedWithTheFilesOfItsEquipment() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        // The rows link by key: the detail to the inbound document by equi_in_doc_no, the
        // equipment to the detail by equi_in_doc_no and in_seq_no, and the money source to the
        // equipment by equi_stor_no. The delete is checked on each of them.
        db.update("insert into equi_in(equi_in_doc_no) values ('IN1')");
        db.update("insert into equi_in_detail(equi_in_doc_no, in_seq_no) values ('IN1', 1)");
        db.update("insert into equi_message(equi_stor_no, equi_in_doc_no, in_seq_no) values ('S1', 'IN1', 1)");
        db.update("insert into equi_money_resource(equi_stor_no) values ('S1')");
        Client client = BudgTestSupport.login();
        File dir = new File(WebAppFixture.webRoot(), "upload/equi");

        // flag=0 adds a document of the inbound document; each upload appends its own show_name.
        String doc = "/equi_change_in_UploadFile.viewhigh?flag=0&file_no=IN1&file_kind_no=1&is_elec_doc=1&prin_emp=E01"
                + "&dept_code=D1&at_loca=room&suffix=doc&show_name=";
        assertTrue(BudgTestSupport.upload(client, doc + "invoice", "a.doc", "1").body.contains("添加成功！"));
        assertTrue(BudgTestSupport.upload(client, doc + "contract", "b.doc", "2").body.contains("添加成功！"));
        // A repeated show name within one inbound document is refused, so only two files are
        // written.
        assertTrue(BudgTestSupport.upload(client, doc + "invoice", "c.doc", "3").body.contains("档案的显示名称不能重复！"));
        // Document files are named after the inbound document plus a four-digit running number:
        // IN1_0001.doc, then IN1_0002.doc.
        assertTrue(new File(dir, "IN1_0001.doc").exists());
        assertTrue(new File(dir, "IN1_0002.doc").exists());

        String picture = BudgTestSupport.upload(client,
                "/equi_change_in_equi_UploadPicture.viewhigh?flag=2&equi_stor_no=S1&suffix=jpg&is_file=1", "p.jpg", "pic").body;
        assertTrue(picture, picture.contains("图片保存成功！"));
        // For equipment S1 and the uploaded p.jpg, the stored picture name is S1_p.jpg.
        assertEquals("S1_p.jpg", db.queryForObject("select equi_pic from equi_message where equi_stor_no = 'S1'", String.class));

        // factory=O%27Neil sends a single quote inside a value, and the add must still succeed.
        String accessory = "/equi_change_in_equi_UploadFile.viewhigh?flag=0&equi_stor_no=S1&aff_mark=m&aff_model=x&factory=O%27Neil"
                + "&country=c&aff_unit=u&aff_amount=2&suffix=png&is_file=1&aff_name=";
        assertTrue(BudgTestSupport.upload(client, accessory + "cable", "c.png", "c").body.contains("操作成功！"));
        // A repeated accessory name for the same equipment is refused with its own message.
        assertTrue(BudgTestSupport.upload(client, accessory + "cable", "d.png", "d").body.contains("附件名称不能重复！"));
        String accessoryFile = db.queryForObject("select appe_pic from equi_appe_message where equi_stor_no = 'S1'", String.class);
        assertTrue(new File(dir, accessoryFile).exists());
        // picture_name is a Windows client path, C:\pics\part7.jpg once decoded. Only part7.jpg
        // ends up under upload/equi.
        String fitting = BudgTestSupport.upload(client,
                "/equi_change_fittingsin_UploadPicture.viewhigh?picture_name=C:%5Cpics%5Cpart7.jpg", "part7.jpg", "f").body;
        // The fitting upload answers with a returnHandle('1') call rather than a message text.
        assertTrue(fitting, fitting.contains("returnHandle('1')"));
        assertTrue(new File(dir, "part7.jpg").isFile());

        String answer = client.get("/equi_change_in_UploadDelete.viewhigh?id=IN1").body;

        assertTrue(answer, answer.contains("删除成功！"));
        assertFalse(new File(dir, "S1_p.jpg").exists());
        assertFalse(new File(dir, accessoryFile).exists());
        // The equipment-side tables are checked by equipment number, the inbound tables below by
        // document number.
        for (String table : new String[] {"equi_appe_message", "equi_money_resource", "equi_message"}) {
            assertEquals(table, 0, db.queryForObject("select count(*) from " + table + " where equi_stor_no = 'S1'", Integer.class).intValue());
        }
        assertEquals(0, db.queryForObject("select count(*) from equi_in where equi_in_doc_no = 'IN1'", Integer.class).intValue());
        assertEquals(0, db.queryForObject("select count(*) from equi_in_detail where equi_in_doc_no = 'IN1'", Integer.class).intValue());
    }

    @Test
    public void noRecordIsLeftPointingAtADeletedFile() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        db.update("insert into equi_in(equi_in_doc_no) values ('IN2')");
        // S2's picture file is never created, but its accessory file is. The delete therefore
        // meets one missing file and one present file.
        db.update("insert into equi_message(equi_stor_no, equi_in_doc_no, in_seq_no, equi_pic) values ('S2', 'IN2', 1, 'S2_gone.jpg')");
        db.update("insert into equi_appe_message(equi_stor_no, appe_code, appe_pic) values ('S2', 'lamp', 'S2_lamp.png')");
        File accessory = new File(WebAppFixture.webRoot(), "upload/equi/S2_lamp.png");
        accessory.getParentFile().mkdirs();
        assertTrue(accessory.createNewFile());

        BudgTestSupport.login().get("/equi_change_in_UploadDelete.viewhigh?id=IN2");

        // the picture file was already gone, the accessory's file is deleted: neither record stays
        assertFalse(accessory.exists());
        assertEquals(0, db.queryForObject("select count(*) from equi_appe_message where equi_stor_no = 'S2'", Integer.class).intValue());
        assertEquals(0, db.queryForObject("select count(*) from equi_message where equi_stor_no = 'S2'", Integer.class).intValue());
    }
}
