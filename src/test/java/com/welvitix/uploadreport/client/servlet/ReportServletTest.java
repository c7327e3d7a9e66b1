/*
 * Posts upload requests to ReportServlet from an admin session and inspects the zip in zipgenpath,
 * the work folders and REPORT_UPLOAD_LOG. body builds the request XML: isUpLoad picks a local
 * package (0) or an MQ send (1), org_code names the package and its entries, and each code adds
 * one module. Each test uses its own org code so that the zip files of different tests never
 * overlap. Every answer checked here carries the same error text, so the tests tell outcomes apart
 * by files and log rows.
 */
package com.welvitix.uploadreport.client.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ReportServlet (registered in menu/rep.xml) builds the upload package from the report SQL files
 * of the test class path (uploadreport/sql-files.xml: modules wage and equi).
 */
public class ReportServletTest {

    /**
     * Every test expects this text, even the one whose package gets built.
     */
    private static final String ERROR_GEN = "<error>创建上报文件时出错！</error>";

    private static JdbcTemplate jdbc;

    private static Client client;

    @BeforeClass
    public static void startProgram() throws Exception {
        jdbc = WebAppFixture.db();
        client = new Client();
        HttpSession session = client.session();
        session.setAttribute("isAdmin", Boolean.TRUE);
        session.setAttribute("user_id", "upl_user");
        session.setAttribute("userCode", "upl_user");
    }

    private static String body(String isUpLoad, String orgCode, String... codes) {
        // start_date gives the period 202407 used in every file name and in the log's UPLOAD_DATE.
        StringBuilder sb = new StringBuilder("<root><isUpLoad>" + isUpLoad + "</isUpLoad><start_date>2024-07-01</start_date>"
                + "<copy_code>upl01</copy_code><comp_code>01</comp_code><org_code>" + orgCode + "</org_code>"
                + "<report_type_code>R1</report_type_code>");
        for (String code : codes) {
            // Each module code goes into its own r element, in the order given.
            sb.append("<r><code>").append(code).append("</code></r>");
        }
        return sb.append("</root>").toString();
    }

    @Test
    public void twoModulesGiveOneZipWithInfoAndLogRows() throws Exception {
        // Two rows for the request's company 01 and account set upl01; the wage XML is expected to
        // show both rep_name values.
        jdbc.update("insert into rpt_upload_jsp(comp_code, copy_code, rep_name) values ('01', 'upl01', 'upl A')");
        jdbc.update("insert into rpt_upload_jsp(comp_code, copy_code, rep_name) values ('01', 'upl01', 'upl B')");

        Response r = client.post("/ReportServlet.viewhigh", "text/xml", body("0", "uplorg1", "wage", "equi"));

        // the upload record is one T-SQL batch (if exists .. begin .. end insert): SQL Server itself,
        // so on the stand-in the last step fails and the servlet answers its error text
        assertTrue(r.body, r.body.contains(ERROR_GEN));
        // The package is named org code, underscore, period: uplorg1 and 202407 give
        // uplorg1_202407.zip.
        File zip = new File(WebAppFixture.webRoot(), "zipgenpath/uplorg1_202407.zip");
        assertTrue(zip.getPath(), zip.isFile());
        List<String> names = new ArrayList<String>();
        String wageXml;
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
                names.add(e.nextElement().getName());
            }
            // Module entries are named org_module_period.xml and sit next to info.xml.
            wageXml = new String(readAll(zf, "uplorg1_wage_202407.xml"), "UTF-8");
        }
        Collections.sort(names);
        // Entry order in a zip is not relied on; the names are sorted first.
        assertEquals("[info.xml, uplorg1_equi_202407.xml, uplorg1_wage_202407.xml]", names.toString());
        // Either case of the field name is accepted.
        assertTrue(wageXml, wageXml.contains("fieldName=\"UNIT_CODE\" value=\"uplorg1\"")
                || wageXml.contains("fieldName=\"unit_code\" value=\"uplorg1\""));
        assertTrue(wageXml, wageXml.contains("value=\"upl A\"") && wageXml.contains("value=\"upl B\""));
        // the built files left the work folders
        assertFalse(new File(WebAppFixture.webRoot(), "reportgenpath/uplorg1_wage_202407.xml").exists());
        assertFalse(new File(WebAppFixture.webRoot(), "reportneedzip/uplorg1_wage_202407.xml").exists());

        List<Map<String, Object>> log = jdbc.queryForList(
                "select UPLOAD_MODULE_NAME, UPLOAD_STATE from REPORT_UPLOAD_LOG where UPLOAD_DATE = '202407'"
                        + " order by UPLOAD_MODULE_NAME");
        // One log row for each module, sorted by module name; the first has state 5.
        assertEquals(2, log.size());
        assertEquals(5, ((Number) log.get(0).get("UPLOAD_STATE")).intValue());
        // The log stores each module's display name, not the codes wage and equi.
        assertEquals("[固定资产, 工资]", "[" + log.get(0).get("UPLOAD_MODULE_NAME") + ", "
                + log.get(1).get("UPLOAD_MODULE_NAME") + "]");
    }

    /** With isUpLoad 1 the zip goes over MQ; no queue manager answers at the configured address. */
    @Test
    public void mqUploadWithoutQueueManagerKeepsZipAndLogsNothing() throws Exception {
        String count = "select count(*) from REPORT_UPLOAD_LOG";
        // Counted before the request, so rows written by other tests do not matter.
        int before = jdbc.queryForObject(count, Integer.class);

        Response r = client.post("/ReportServlet.viewhigh", "text/xml", body("1", "uplorg4", "equi"));

        assertTrue(r.body, r.body.contains(ERROR_GEN));
        // the zip is deleted only after a successful put, and the log is written after the send
        assertTrue(new File(WebAppFixture.webRoot(), "zipgenpath/uplorg4_202407.zip").isFile());
        assertEquals(before, jdbc.queryForObject(count, Integer.class).intValue());
    }

    @Test
    public void moduleWithoutSqlFileBuildsNoPackage() throws Exception {
        // material has no SQL file, so no zip is built for uplorg2, not even one with wage alone.
        Response r = client.post("/ReportServlet.viewhigh", "text/xml", body("0", "uplorg2", "wage", "material"));

        assertTrue(r.body, r.body.contains(ERROR_GEN));
        assertFalse(new File(WebAppFixture.webRoot(), "zipgenpath/uplorg2_202407.zip").exists());
    }

    @Test
    public void requestWithoutModuleCodesAnswersError() throws Exception {
        // With no r elements there is no module to build.
        Response r = client.post("/ReportServlet.viewhigh", "text/xml", body("0", "uplorg3"));

        assertTrue(r.body, r.body.contains(ERROR_GEN));
    }

    /**
     * Reads the named entry to its end into memory in 4096-byte chunks.
     */
    private static byte[] readAll(ZipFile zf, String name) throws Exception {
        ZipEntry entry = zf.getEntry(name);
        java.io.InputStream in = zf.getInputStream(entry);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end; the loop stops on any value not above zero.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
