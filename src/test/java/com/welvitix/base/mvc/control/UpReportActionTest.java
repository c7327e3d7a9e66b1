/*
 * Tests the budget send action. It posts the values for one period, then opens the zip the action
 * wrote, decrypts each entry with the key taken from the action's own source, and checks the data
 * file, the index and the operation log row. The class setup writes three check rows for unit C08
 * in 2024, two in month 05 and one in 06, so a send for 05 must carry exactly SB1 and SB2. Name
 * order runs requestWithout..., then sendAfter..., then sendsThe..., because 'A' sorts before 's'.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.budg.BudgTestSupport;
import com.welvitix.hbos.budg.util.DesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Budget data send: the SQL of dataUpload.xml (the tests' own, under hbos/budg2/sendSourceConfig)
 * gives XML files and an index, encrypted and zipped into the send folder ("d:" as the code has it).
 * The receive-then-send test runs before the other sends of this class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpReportActionTest {

    private static final File DRIVE = new File("d:");
    /**
     * True only when mkdir created the folder during this run, so teardown leaves a folder that
     * already existed.
     */
    private static boolean madeDrive;

    @BeforeClass
    public static void sendFolder() throws Exception {
        madeDrive = DRIVE.mkdir();
        JdbcTemplate db = BudgTestSupport.db();
        String insert = "insert into budg_data_check_detail(acct_year, acct_month, budg_item, comp_code, copy_code, check_status)"
                + " values ('2024', ?, ?, 'C08', '001', ?)";
        // The arguments fill month, budget item and check status, in that order.
        db.update(insert, "05", "SB1", 1);
        db.update(insert, "05", "SB2", 0);
        db.update(insert, "06", "SB3", 0);
    }

    @AfterClass
    public static void removeSendFolder() {
        new File(DRIVE, "budgsend.zip").delete();
        new File(DRIVE, "budgagain.zip").delete();
        if (madeDrive) DRIVE.delete();
    }

    /**
     * Builds the request body for sending period 2024-05 of C08, with the audit file code AUD,
     * into the named zip; each send differs only in fileName.
     */
    static String send(String fileName) {
        return "<root><user_id>u1</user_id><db_time>2024-05-31 10:00:00</db_time><comp_code>C08</comp_code>"
                + "<copy_code>001</copy_code><acct_year>2024</acct_year><report_type>1</report_type>"
                + "<auditfile_code>AUD</auditfile_code><report_month>05</report_month><file_name>" + fileName
                + "</file_name><acct_month>05</acct_month></root>";
    }

    /** The DES key the given action holds, as it stands in its source (not written out here). */
    static String keyOf(String action) throws Exception {
        // The path is relative, so the test must run from the project root. The first string
        // literal passed to new DesUtil is returned, and the test fails if the source has none.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/welvitix/base/mvc/control/" + action + ".java")), "UTF-8");
        Matcher m = Pattern.compile("new DesUtil\\(\"([^\"]*)\"\\)").matcher(source);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void sendsThePeriodsDataAsAnEncryptedPackage() throws Exception {
        Client client = BudgTestSupport.login();

        String answer = client.post("/budgBoardofhealthDataSend.viewhigh", "text/xml", send("budgsend.zip")).body;

        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
        Map<String, String> files = new HashMap<String, String>();
        DesUtil des = new DesUtil(keyOf("UpReportAction"));
        ZipFile zip = new ZipFile(new File(DRIVE, "budgsend.zip"));
        // Each entry name is cut to its last path part, so folders inside the zip do not matter;
        // the decrypted bytes are read as GB2312 text.
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            des.decrypt(zip.getInputStream(e), plain);
            files.put(new File(e.getName()).getName(), new String(plain.toByteArray(), "GB2312"));
        }
        zip.close();
        // Only the month 05 data file and the index are expected; the month 06 row adds no file.
        assertEquals(files.keySet().toString(), 2, files.size());
        String data = files.get("budgSendCheck_202405.xml.des");
        // isExec="true": the last column carries the audit file code
        assertTrue(data, data.contains("<r><budg_item>SB1</budg_item><check_status>1</check_status><audit>AUD</audit></r>"
                + "<r><budg_item>SB2</budg_item><check_status>0</check_status><audit>AUD</audit></r></root>"));
        String index = files.get("index.xml.des");
        assertTrue(index, index.contains("name=\"budgSendCheck_202405.xml\""));
        // checks(2) counts the two rows of month 05, and the same text must be stored as the memo
        // of the log row.
        assertTrue(index, index.contains("desc=\"checks(2)\""));
        assertTrue(index, index.contains("<check_status>Int</check_status>"));
        assertEquals("checks(2)", BudgTestSupport.db().queryForObject(
                "select memo from budg_subt_operalog where opera_code = 'u1' and subt_file_name = 'budgsend.zip'", String.class));
        // The work folders under the web root must be gone once the send finishes.
        assertFalse(new File(WebAppFixture.webRoot(), "hbos/budg2/reportOut").exists());
        assertFalse(new File(WebAppFixture.webRoot(), "hbos/budg2/zipFile").exists());
    }

    @Test
    public void sendAfterAReceiveStillReadsTheSendConfiguration() throws Exception {
        // The receive's own answer is never checked; only the send that follows it matters.
        Client client = BudgTestSupport.login();
        // a receive reads its own file (cllDel.xml) through the same configuration class
        client.post("/budgBoardofhealthDataGet.viewhigh", "text/xml", GetReportActionTest.receive("x.rar"));

        String answer = client.post("/budgBoardofhealthDataSend.viewhigh", "text/xml", send("budgagain.zip")).body;

        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
    }

    @Test
    public void requestWithoutValuesIsRefused() throws Exception {
        // An empty root must give the parameter error instead of a send.
        String answer = BudgTestSupport.login().post("/budgBoardofhealthDataSend.viewhigh", "text/xml", "<root></root>").body;

        assertTrue(answer, answer.contains("<msg>参数错误</msg>"));
    }
}
