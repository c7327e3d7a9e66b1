/*
 * Uploads bid documents through the vendor upload action and checks the ven_ipb rows and the files
 * under the web root's upload/ven folder. The first two uploads carry no ven_ipb_code and create
 * rows with consecutive codes. The third passes the first code and replaces that row's file. A
 * last upload named .. is refused and adds no row. Expected codes are ZB, then the current year
 * and month, then a four-digit counter.
 */
package com.welvitix.hbos.ven.ipb.proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Vendor bid documents: new bids get the next bid code of their type and month. */
public class UploadFileTest {

    /**
     * Fixed bid fields shared by every upload; each call appends its own elec_doc_name and, for a
     * replacement, the code.
     */
    private static final String PATH = "/ven_ipb_proj_UploadFile.viewhigh?ven_ipb_name=bid&ven_ipb_type_code=T1"
            + "&ipb_date=2024-01-05&ipb_type=ZB&emp_code=E01&dbegin=2024-01-06&dend=2024-01-20";

    @Test
    public void storesBidsUnderNewCodesAndReplacesTheirFile() throws Exception {
        JdbcTemplate db = BudgTestSupport.db();
        Client client = BudgTestSupport.login();
        File dir = new File(WebAppFixture.webRoot(), "upload/ven");
        // The expected prefix uses today's year and month from new Date(), not the ipb_date in
        // PATH.
        String month = "ZB" + new SimpleDateFormat("yyyyMM").format(new Date());

        // %5C is a backslash, so this name is a Windows path; the row's stored ipb_file is checked
        // below to be just one.doc.
        assertTrue(BudgTestSupport.upload(client, PATH + "&elec_doc_name=C:%5Cbids%5Cone.doc", "one.doc", "1").body.contains("文件上传成功！"));
        assertTrue(BudgTestSupport.upload(client, PATH + "&elec_doc_name=two.doc", "two.doc", "2").body.contains("文件上传成功！"));

        List<String> codes = db.queryForList("select ven_ipb_code from ven_ipb order by ven_ipb_code", String.class);
        assertEquals(2, codes.size());
        // The counter starts at 0001 and rises by one for each new bid.
        assertEquals(month + "0001", codes.get(0));
        assertEquals(month + "0002", codes.get(1));
        assertEquals("one.doc", db.queryForObject("select ipb_file from ven_ipb where ven_ipb_code = ?", String.class, codes.get(0)));
        assertTrue(new File(dir, "one.doc").exists());

        // Passing the first bid's ven_ipb_code makes this an update of that row rather than a
        // third row.
        String answer = BudgTestSupport.upload(client, PATH + "&elec_doc_name=three.doc&ven_ipb_code=" + codes.get(0), "three.doc", "3").body;

        assertTrue(answer, answer.contains("文件上传成功！"));
        assertTrue(new File(dir, "three.doc").exists());
        assertEquals("three.doc", db.queryForObject("select ipb_file from ven_ipb where ven_ipb_code = ?", String.class, codes.get(0)));
        // a file name that is no file name is refused
        assertTrue(BudgTestSupport.upload(client, PATH + "&elec_doc_name=..", "x.doc", "x").body.contains("文件上传失败！"));
        // Still two rows: neither the replacement nor the refused upload added one.
        assertEquals(2, db.queryForObject("select count(*) from ven_ipb", Integer.class).intValue());
    }
}
