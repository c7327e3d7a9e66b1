/*
 * Covers report template definitions: saving through the rep and rep2 actions, backing up to
 * ModBak, restoring after an overwrite, deleting the file and its rep_report row, the error when a
 * missing template is backed up, print templates under Data/Sys_Report_Mod, and definition data
 * stored in parts. Setup adds module r1 and a rep_report row for R11 so that the delete has a row
 * to remove. save sends raw bytes with the keys in the query string, and keys builds the XML body
 * that the backup, restore and delete actions read.
 */
package com.welvitix.hbos.rep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Report templates saved, backed up, restored and deleted, print templates, definition data. */
public class RepDefineTest {

    /**
     * Year root for unit C01, system acct, copy 001 and year 2024; templates are named
     * year_report, such as Mod/2024_R11.cll.
     */
    private static final String MOD = "Data/C01/acct/001/2024/";

    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
        JdbcTemplate db = RepTestSupport.db();
        db.update("INSERT INTO sys_mod (mod_code, report_path, is_report) VALUES ('r1', 'acct', 1)");
        db.update("INSERT INTO rep_report (comp_code, copy_code, acct_year, mod_code, report_code) VALUES ('C01', '001', '2024', 'r1', 'R11')");
    }

    /**
     * Sends the body as UTF-8 bytes, which the save actions store as the template file named from
     * report_code.
     */
    private static Response save(String name, String report, String body) throws Exception {
        return client.send("POST", "/" + name + ".viewhigh?comp_code=C01&copy_code=001&acct_year=2024&report_code=" + report
                + "&sys_code=acct", "application/octet-stream", body.getBytes("UTF-8"));
    }

    private static String keys(String report) {
        return "<root><comp_code>C01</comp_code><copy_code>001</copy_code><acct_year>2024</acct_year><report_code>"
                + report + "</report_code><sys_code>acct</sys_code></root>";
    }

    @Test
    public void templatesAreSavedBackedUpRestoredAndDeleted() throws Exception {
        assertTrue(save("rep_RepDefineSaveAction", "R11", "cell R11").body.contains("<msg>操作成功</msg>"));
        assertTrue(save("rep2_RepDefineSaveAction", "R12", "cell R12").body.contains("<msg>操作成功</msg>"));
        assertEquals("cell R11", RepTestSupport.read(MOD + "Mod/2024_R11.cll"));
        assertEquals("cell R12", RepTestSupport.read(MOD + "Mod/2024_R12.cll"));
        // The first save also creates these sibling folders of Mod, which later steps write into.
        for (String dir : new String[] { "ModBak", "ReportData", "ReportSum", "Receive", "Temp" }) {
            assertTrue(dir, RepTestSupport.file(MOD + dir).isDirectory());
        }

        Response r = client.post("/rep_RepDefineBackupAction.viewhigh", "text/xml", keys("R11"));
        assertTrue(r.body, r.body.contains("R11"));
        assertEquals("cell R11", RepTestSupport.read(MOD + "ModBak/2024_R11.cll"));

        // Overwritten so that the restore has something to undo.
        RepTestSupport.write(MOD + "Mod/2024_R11.cll", "changed");
        r = client.post("/rep_RepDefineResumeAction.viewhigh", "text/xml", keys("R11"));
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("cell R11", RepTestSupport.read(MOD + "Mod/2024_R11.cll"));

        // The delete reads report_name and mod_code from the body as well as the keys.
        r = client.post("/rep_RepDefineDeleteAction.viewhigh", "text/xml", "<root><acct_year>2024</acct_year>"
                + "<report_code>R11</report_code><comp_code>C01</comp_code><copy_code>001</copy_code>"
                + "<report_name>a</report_name><mod_code>r1</mod_code><sys_code>acct</sys_code></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertFalse(RepTestSupport.file(MOD + "Mod/2024_R11.cll").exists());
        assertEquals(0, RepTestSupport.db().queryForObject(
                "SELECT COUNT(*) FROM rep_report WHERE report_code = 'R11'", Integer.class).intValue());
    }

    @Test
    public void backupOfAMissingTemplateAnswersTheProgramsMessage() throws Exception {
        // No template R19 is ever saved, so the backup must refuse it and create no backup file.
        Response r = client.post("/rep_RepDefineBackupAction.viewhigh", "text/xml", keys("R19"));

        assertTrue(r.body, r.body.contains("<error>报表编码为R19的模板文件不存在，不能备份！</error>"));
        assertFalse(RepTestSupport.file(MOD + "ModBak/2024_R19.cll").exists());
    }

    @Test
    public void printTemplateAndDefinitionDataInParts() throws Exception {
        // Print templates are keyed by sql_id and stored per unit and copy under Sys_Report_Mod,
        // outside the year folders.
        Response r = client.send("POST", "/rep_CellModSaveAction.viewhigh?comp_code=C01&copy_code=001&acct_year=2024"
                + "&sql_id=repPrint1&mod_code=r1", "application/octet-stream", "print".getBytes("UTF-8"));
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("print", RepTestSupport.read("Data/Sys_Report_Mod/Mod/C01/001/repPrint1.cll"));

        StringBuilder xml = new StringBuilder("<root>");
        for (int i = 0; i < 100; i++) {
            xml.append("<record row=\"" + i + "\" col=\"1\" value=\"cell\"/>");
        }
        xml.append("</root>");
        String query = "/rep_repDefineDataSaveAction.viewhigh?comp_code=C01&copy_code=001&acct_year=2024&report_code=R13&mod_code=r1";
        // The same 100-record body is posted twice, and three stored parts are expected
        // afterwards.
        for (int n = 0; n < 2; n++) {
            r = client.post(query, "text/xml", xml.toString());
            assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        }
        // Ordering by the text puts a part that starts with the continue flag before one that
        // starts with a record, because 'c' sorts before 'r'.
        java.util.List<String> parts = RepTestSupport.db().queryForList(
                "SELECT xml_data FROM rep_report_define WHERE report_code = 'R13' ORDER BY xml_data", String.class);
        assertEquals(3, parts.size());
        assertTrue(parts.get(0), parts.get(0).startsWith("<root><continue>true</continue><record"));
        assertTrue(parts.get(2), parts.get(2).startsWith("<root><record row=\"0\""));
    }
}
