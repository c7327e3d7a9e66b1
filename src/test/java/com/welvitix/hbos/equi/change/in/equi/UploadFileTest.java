/*
 * Drives the accessory action for one piece of inbound equipment through GET and multipart
 * requests that share one field string. Two accessories are added with is_file=0 and so without a
 * picture. One of them is then updated with flag=2 and a picture, a third is added with a picture,
 * and the other is deleted with flag=1. The database assigns appe_id, so each id is read back
 * through appe_code.
 */
package com.welvitix.hbos.equi.change.in.equi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Accessories of an equipment: saved without a picture, given one later, deleted. */
public class UploadFileTest {

    @Test
    public void anAccessoryWithoutPictureGetsOneOnUpdateAndCanBeDeleted() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        Client client = BudgTestSupport.login();
        // These fields are shared by every request; flag, is_file, aff_name and the ids are added
        // per call.
        String fields = "equi_stor_no=S7&aff_mark=m&aff_model=x&factory=f&country=c&aff_unit=u&aff_amount=1&suffix=png";
        String path = "/equi_change_in_equi_UploadFile.viewhigh?";
        assertTrue(client.get(path + "flag=0&is_file=0&aff_name=lamp&" + fields).body.contains("操作成功！"));
        assertTrue(client.get(path + "flag=0&is_file=0&aff_name=cord&" + fields).body.contains("操作成功！"));
        String lamp = db.queryForObject("select appe_id from equi_appe_message where appe_code = 'lamp'", String.class);
        String cord = db.queryForObject("select appe_id from equi_appe_message where appe_code = 'cord'", String.class);

        // appe_pic_old_name is empty because lamp was saved without a picture.
        String answer = BudgTestSupport.upload(client, path + "flag=2&is_file=1&appe_pic_old_name=&aff_name=lamp&appe_id=" + lamp + "&" + fields,
                "lamp.png", "l").body;

        assertTrue(answer, answer.contains("操作成功！"));
        String stored = db.queryForObject("select appe_pic from equi_appe_message where appe_id = " + lamp, String.class);
        // The stored name keeps the png suffix and names a real file under upload/equi.
        assertTrue(stored, stored.endsWith(".png") && new File(WebAppFixture.webRoot(), "upload/equi/" + stored).isFile());
        // the next accessory's picture is another file
        assertTrue(BudgTestSupport.upload(client, path + "flag=0&is_file=1&aff_name=bulb&" + fields, "bulb.png", "b").body.contains("操作成功！"));
        // The two stored names must differ, or the bulb picture would overwrite the lamp's file.
        assertNotEquals(stored, db.queryForObject("select appe_pic from equi_appe_message where appe_code = 'bulb'", String.class));
        // flag=1 deletes by id. cord never had a picture, so only its row is at stake.
        answer = client.get(path + "flag=1&id=" + cord).body;
        assertTrue(answer, answer.contains("操作成功！"));
        assertEquals(0, db.queryForObject("select count(*) from equi_appe_message where appe_code = 'cord'", Integer.class).intValue());
    }
}
