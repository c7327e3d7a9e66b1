/*
 * Builds an encrypted, zipped budget package on disk, posts the receive request that names it, and
 * checks the answer, the removal of the zip, the operation log row and the effect of
 * dataIncept.xml on budg_data_check_detail. receive builds the request XML, in which only the zip
 * name varies. upload writes index.xml, and optionally one data file, encrypts them with the
 * GetReportAction key and compresses them into the web root's upload folder. The tests use
 * different units, C09 and C07, so rows from one do not change the counts checked by another.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;
import com.welvitix.hbos.budg.util.DesUtil;
import com.welvitix.uploadreport.common.VhZipFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Budget data receive: an uploaded package, made with the key GetReportAction holds, is
 * unzipped, decrypted, its dataIncept.xml SQL run and its index logged. (Loading its data files into
 * work tables is a T-SQL batch: SQL Server itself; on the stand-in that load fails.)
 */
public class GetReportActionTest {

    /**
     * The action's answers trace back to these fields: db_time becomes opera_date, user_id is
     * logged as opera_code, client_file_name becomes subt_file_name, and zip_name names the file
     * under upload.
     */
    static String receive(String zipName) {
        return "<root><acct_year>2024</acct_year><comp_code>C09</comp_code><copy_code>001</copy_code>"
                + "<db_time>2024-06-01 09:00:00</db_time><user_id>u2</user_id><report_type>1</report_type>"
                + "<client_file_name>recv.zip</client_file_name><zip_name>" + zipName + "</zip_name></root>";
    }

    static File upload(boolean withData) throws Exception {
        File plain = Files.createTempDirectory("budg-plain").toFile();
        File encrypted = Files.createTempDirectory("budg-des").toFile();
        // index.xml lists each data file with its column types, a desc and totalRow; the logged
        // memo is the descs joined by commas, checks(2),plans(0).
        Files.write(new File(plain, "index.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                + "<file name=\"budgRecv_202405.xml\" desc=\"checks(2)\" totalRow=\"2\"><budg_item>String</budg_item>"
                + "<check_status>Int</check_status></file><file name=\"budgRecvPlan_202405.xml\" desc=\"plans(0)\" totalRow=\"0\">"
                + "<budg_item>String</budg_item></file></root>").getBytes("UTF-8"));
        // Without data, only the index is packed. With data, budgRecv_202405.xml holds the two
        // rows the index declares, so the package's data load is attempted.
        if (withData) {
            Files.write(new File(plain, "budgRecv_202405.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                    + "<r><budg_item>RC1</budg_item><check_status>1</check_status></r>"
                    + "<r><budg_item>RC2</budg_item><check_status>0</check_status></r></root>").getBytes("UTF-8"));
        }
        // Encrypts the plain folder's files into encrypted with a .des suffix, using the key
        // UpReportActionTest reads from GetReportAction, so the action can decrypt them.
        new DesUtil(UpReportActionTest.keyOf("GetReportAction")).encrypt(plain, encrypted, ".des");
        File upload = new File(WebAppFixture.webRoot(), "upload");
        // Writes budgrecv.zip, the name the tests pass as zip_name, into the web root's upload
        // folder.
        VhZipFile.compress(encrypted.getPath(), upload.getPath(), "budgrecv.zip", encrypted.getPath());
        return upload;
    }

    @Test
    public void receivesAPackage() throws Exception {
        File upload = upload(false);
        JdbcTemplate db = BudgTestSupport.db();
        // A May row for C09 is seeded so the test can see dataIncept.xml clear that unit's year.
        db.update("insert into budg_data_check_detail(acct_year, acct_month, budg_item, comp_code, copy_code, check_status)"
                + " values ('2024', '05', 'RC0', 'C09', '001', 1)");

        String answer = BudgTestSupport.login().post("/budgBoardofhealthDataGet.viewhigh", "text/xml", receive("budgrecv.zip")).body;

        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
        // The received zip is deleted once it has been processed.
        assertFalse(new File(upload, "budgrecv.zip").exists());
        Map<String, Object> log = db.queryForMap("select acct_year, comp_code, opera_date, subt_type, subt_file_name, memo"
                + " from budg_subt_operalog where opera_code = 'u2'");
        assertEquals("C09", log.get("comp_code"));
        assertEquals("recv.zip", log.get("subt_file_name"));
        assertEquals("checks(2),plans(0)", log.get("memo"));
        // opera_date is compared by prefix, down to the minute, against db_time.
        assertTrue(String.valueOf(log.get("opera_date")).startsWith("2024-06-01 09:00"));
        // dataIncept.xml (the tests' own) clears the unit's year
        assertEquals(0, db.queryForObject("select count(*) from budg_data_check_detail where comp_code = 'C09'", Integer.class).intValue());
    }

    @Test
    public void aPackageWhoseDataCannotBeLoadedIsNotReportedAsReceived() throws Exception {
        // The same request, but with a data file and for unit C07: the load fails, and the C07
        // count must stay at its earlier value, so none of the package's SQL remained.
        upload(true);
        JdbcTemplate db = BudgTestSupport.db();
        db.update("insert into budg_data_check_detail(acct_year, acct_month, budg_item, comp_code, copy_code, check_status)"
                + " values ('2024', '05', 'RC0', 'C07', '001', 1)");
        String count = "select count(*) from budg_data_check_detail where comp_code = 'C07'";
        // Counted before the request, so the check holds even if earlier runs left C07 rows
        // behind.
        int before = db.queryForObject(count, Integer.class);

        String answer = BudgTestSupport.login().post("/budgBoardofhealthDataGet.viewhigh", "text/xml",
                receive("budgrecv.zip").replace("C09", "C07")).body;

        assertTrue(answer, answer.contains("<msg>操作失败,请重试</msg>"));
        assertEquals(before, db.queryForObject(count, Integer.class).intValue());
    }

    @Test
    public void packageThatIsNoZipIsRefused() throws Exception {
        Client client = BudgTestSupport.login();

        // A zip_name that does not end in .zip is refused, and the message quotes
        // client_file_name, recv.zip, rather than the rejected name.
        String answer = client.post("/budgBoardofhealthDataGet.viewhigh", "text/xml", receive("budgrecv.rar")).body;

        assertTrue(answer, answer.contains("<msg>上传文件recv.zip后缀不正确,必须是zip文件,请重试</msg>"));
    }
}
