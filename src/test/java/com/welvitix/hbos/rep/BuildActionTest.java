/*
 * Exercises saving and deleting report builds through the rep, rep2 and HR actions, plus
 * consolidation, collect and merged-report files, checking rows in rep_report_data and
 * rep_report_sum and .cll files under YEAR. Setup registers module r2 with report path acct and
 * saves a template once, so the year's folders exist before any test writes into them. Requests
 * either post XML records with func=data or send raw bytes through send, which always appends
 * KEYS. File names join report code, unit, year and period, for example R21_C01_2024_01.cll.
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

/** Report build, consolidation and collect (rep, rep2 and the HR build). */
public class BuildActionTest {

    /**
     * Year root for unit C01, system acct, copy 001 and year 2024; build data goes to ReportData/,
     * collect and merged files to ReportSum/.
     */
    private static final String YEAR = "Data/C01/acct/001/2024/";
    private static final String KEYS = "comp_code=C01&copy_code=001&acct_year=2024&sys_code=acct&mod_code=r2";

    private static Client client;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
        db = RepTestSupport.db();
        // Links the mod_code r2 used in KEYS to the acct report path.
        db.update("INSERT INTO sys_mod (mod_code, report_path, is_report) VALUES ('r2', 'acct', 1)");
        // the template save makes the year's folders
        send("rep_RepDefineSaveAction", "report_code=R21", "cell");
    }

    private static Response send(String name, String query, String body) throws Exception {
        return client.send("POST", "/" + name + ".viewhigh?" + KEYS + "&" + query, "application/octet-stream",
                body.getBytes("UTF-8"));
    }

    /**
     * Builds n records in attribute form, all in column 2 with value 12.50; posting 90 of them
     * leaves two rows in rep_report_data, as the check at 263 shows.
     */
    private static String records(int n) {
        StringBuilder xml = new StringBuilder("<root>");
        for (int i = 0; i < n; i++) {
            xml.append("<record row=\"" + i + "\" col=\"2\" value=\"12.50\"/>");
        }
        return xml.append("</root>").toString();
    }

    /** the calculation's XML: records with element content */
    private static String rows(int n) {
        // Each record is about 49 characters, so 100 of them come to about 4900, past the 4000
        // characters at which the consolidation splits the XML into parts.
        StringBuilder xml = new StringBuilder("<root>");
        for (int i = 0; i < n; i++) {
            xml.append("<record><row>" + i + "</row><value>12.50</value></record>");
        }
        return xml.append("</root>").toString();
    }

    private static int count(String sql) {
        // Reads a single COUNT(*) or similar integer; a query that returns no row makes
        // queryForObject throw instead of returning zero.
        return db.queryForObject(sql, Integer.class).intValue();
    }

    @Test
    public void buildSavesDataAndFileAndDeleteRemovesBoth() throws Exception {
        Response r = client.post("/repBuildSave.viewhigh?func=data&" + KEYS + "&report_code=R21&data_period=01",
                "text/xml", records(90));
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // The 90 records posted for R21 and period 01 are stored as two rows.
        assertEquals(2, count("SELECT COUNT(*) FROM rep_report_data WHERE report_code = 'R21' AND data_period = '01'"));

        // The same action without func=data stores the raw body as the period's data file.
        r = send("repBuildSave", "report_code=R21&data_period=01", "data R21");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("data R21", RepTestSupport.read(YEAR + "ReportData/R21_C01_2024_01.cll"));

        r = send("repBuildDelete", "report_code=R21&data_period=01", "");
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertEquals(0, count("SELECT COUNT(*) FROM rep_report_data WHERE report_code = 'R21'"));
        assertFalse(RepTestSupport.file(YEAR + "ReportData/R21_C01_2024_01.cll").exists());

        // Once the rows and file are gone, a second delete answers an error instead of success.
        r = send("repBuildDelete", "report_code=R21&data_period=01", "");
        assertTrue(r.body, r.body.contains("<error>没有报表，不能删除!</error>"));
    }

    @Test
    public void calculationsAnswerTheirRows() throws Exception {
        // R22 gets 2 records and R23 gets 90; the expected cells below, 1 for R22 and 2 for R23,
        // follow from these two sizes.
        client.post("/repBuildSave.viewhigh?func=data&" + KEYS + "&report_code=R22&data_period=02", "text/xml", records(2));
        client.post("/repBuildSave.viewhigh?func=data&" + KEYS + "&report_code=R23&data_period=02", "text/xml", records(90));
        Response r = client.post("/rep_BuildAction.viewhigh", "text/xml", "<root><report_code>R22</report_code></root>");
        assertTrue(r.body, r.body.contains("<tbody><tr><pk><report_code>R22</report_code></pk><td>1</td></tr>"
                + "<tr><pk><report_code>R23</report_code></pk><td>2</td></tr></tbody>"));

        // rep2 consolidation: _pre, the request XML (in parts from 4000 characters on), then _cal
        r = client.post("/rep2_UnionBuildAction.viewhigh", "text/xml", rows(100));
        // Only the U1 row of the consolidation answer is checked.
        assertTrue(r.body, r.body.contains("<tr><pk><report_code>U1</report_code></pk><td>2</td></tr>"));
    }

    @Test
    public void consolidationCollectAndMergedFiles() throws Exception {
        // Consolidation files put the subject code where the unit would go: U2_S1_2024_03.cll.
        Response r = send("repUnionBuildSave", "report_code=U2&comp_subj_code=S1&data_period=03", "union U2");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("union U2", RepTestSupport.read(YEAR + "ReportData/U2_S1_2024_03.cll"));
        r = send("repUnionBuildDelete", "report_code=U2&comp_subj_code=S1&data_period=03", "");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertFalse(RepTestSupport.file(YEAR + "ReportData/U2_S1_2024_03.cll").exists());

        // Collect files go to ReportSum/ and end with the collect code instead of a period.
        r = send("repCollectSave", "report_code=R24&collect_code=K1", "sum R24");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("sum R24", RepTestSupport.read(YEAR + "ReportSum/R24_C01_2024_K1.cll"));
        // The collect delete reads its keys from the XML body rather than the query string, so
        // every key is repeated there.
        r = client.post("/rep_CollectDelAction.viewhigh", "text/xml", "<root><report_code>R24</report_code>"
                + "<collect_code>K1</collect_code><collect_name>k</collect_name><collect_explain>e</collect_explain>"
                + "<comp_code>C01</comp_code><copy_code>001</copy_code><acct_year>2024</acct_year><mod_code>r2</mod_code></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertFalse(RepTestSupport.file(YEAR + "ReportSum/R24_C01_2024_K1.cll").exists());

        // Seeds a merged-report row and its file; the file name adds merge code H1 and period 04
        // after the unit and year.
        db.update("INSERT INTO rep_report_sum VALUES ('C01', '001', '2024', 'r2', '1', 'R25', 'H1', '04')");
        RepTestSupport.write(YEAR + "ReportSum/R25_C01_2024_H1_04.cll", "merged");
        r = send("acctMergeBuildDelete", "report_code=R25&hb_code=H1&period_type=1&data_period=04", "");
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertEquals(0, count("SELECT COUNT(*) FROM rep_report_sum WHERE report_code = 'R25'"));
        assertFalse(RepTestSupport.file(YEAR + "ReportSum/R25_C01_2024_H1_04.cll").exists());
    }

    @Test
    public void rep2AndHrBuildSaveAndDelete() throws Exception {
        // rep2 receives the file path itself as filePath, and the delete reuses the same query.
        String file = "filePath=" + YEAR + "ReportData/R26_C01_2024_05.cll&report_code=R26&data_period=05";
        Response r = send("repRepBuildSave", file, "rep2 R26");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("rep2 R26", RepTestSupport.read(YEAR + "ReportData/R26_C01_2024_05.cll"));
        // The data row is seeded after the save so that the delete can be seen removing it as
        // well.
        db.update("INSERT INTO rep_report_data VALUES ('C01', '001', '2024', 'R26', '05', 'r2', 'x')");
        r = send("repRepBuildDelete", file, "");
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertEquals(0, count("SELECT COUNT(*) FROM rep_report_data WHERE report_code = 'R26'"));
        assertFalse(RepTestSupport.file(YEAR + "ReportData/R26_C01_2024_05.cll").exists());

        // The HR build derives its path from report code and period the same way the rep build
        // does.
        r = send("hr_repBuildSave", "report_code=R27&data_period=06", "hr R27");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("hr R27", RepTestSupport.read(YEAR + "ReportData/R27_C01_2024_06.cll"));
        db.update("INSERT INTO rep_report_data VALUES ('C01', '001', '2024', 'R27', '06', 'r2', 'x')");
        r = send("hr_repBuildDelete", "report_code=R27&data_period=06", "");
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertEquals(0, count("SELECT COUNT(*) FROM rep_report_data WHERE report_code = 'R27'"));
        assertFalse(RepTestSupport.file(YEAR + "ReportData/R27_C01_2024_06.cll").exists());
    }
}
