/*
 * Sends report templates and report data between units, checking files under
 * Data/<unit>/acct/001/2024 and rows in rep_report and rep_report_receive. Setup registers module
 * r3, two report rows for C01, a template file for R31 and a data file for R32. The second test
 * runs in a fixed order: C01 uploads R32 into C00's Receive folder; the session's CompCode is then
 * switched to C00, which receives the file into ReportData and deletes the received copy. The
 * finally block sets CompCode back to C01 for the other tests.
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

/**
 * Report exchange between units. The rep class answers the name + subFunc form
 * (repExchangeTemplate?subFunc=send), the rep2 class the full request name (repExchangeOfficeReport_upreport).
 */
public class ExchangeTemplateActionTest {

    private static Client client;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
        db = RepTestSupport.db();
        db.update("INSERT INTO sys_mod (mod_code, report_path, is_report) VALUES ('r3', 'acct', 1)");
        db.update("INSERT INTO rep_report VALUES ('C01', '001', '2024', 'r3', 'R31')");
        db.update("INSERT INTO rep_report VALUES ('C01', '001', '2024', 'r3', 'R32')");
        RepTestSupport.write("Data/C01/acct/001/2024/Mod/2024_R31.cll", "template R31");
        RepTestSupport.write("Data/C01/acct/001/2024/ReportData/R32_C01_2024_01.cll", "data R32");
    }

    private static int count(String sql) {
        return db.queryForObject(sql, Integer.class).intValue();
    }

    @Test
    public void templatesAreSentToTheChosenUnits() throws Exception {
        // report_compes lists the target units separated by the `~' sequence; two units give a
        // count of 2 in the message and two new rep_report rows.
        Response r = client.post("/repExchangeTemplate.viewhigh?subFunc=send", "text/xml",
                "<root><report_codes>R31</report_codes><report_compes>C02`~'C03</report_compes></root>");

        assertTrue(r.body, r.body.contains("<msg>成功复制2张报表模板!</msg>"));
        assertEquals("template R31", RepTestSupport.read("Data/C02/acct/001/2024/Mod/2024_R31.cll"));
        assertEquals("template R31", RepTestSupport.read("Data/C03/acct/001/2024/Mod/2024_R31.cll"));
        assertEquals(2, count("SELECT COUNT(*) FROM rep_report WHERE report_code = 'R31' AND comp_code IN ('C02', 'C03')"));
    }

    @Test
    public void reportDataIsSentUpReceivedAndDeleted() throws Exception {
        String keys = "<mode_code>r3</mode_code><report_code>R32</report_code><period_type>1</period_type>"
                + "<data_period>01</data_period><report_compes>C01</report_compes>";
        // The rep2 action takes its subfunction from the request name; the upload goes to unit
        // C00's Receive folder under the same file name.
        Response r = client.post("/repExchangeOfficeReport_upreport.viewhigh", "text/xml", "<root>" + keys + "</root>");
        assertTrue(r.body, r.body.contains("<msg>成功上报1张报表数据!</msg>"));
        assertEquals("data R32", RepTestSupport.read("Data/C00/acct/001/2024/Receive/R32_C01_2024_01.cll"));

        // the upper unit takes it in
        client.session().setAttribute("CompCode", "C00");
        // Everything from here runs as unit C00 until the finally block restores C01, so a failed
        // assertion cannot leave the session switched.
        try {
            r = client.post("/repExchangeOfficeReport_receive.viewhigh", "text/xml", "<root>" + keys + "</root>");
            assertTrue(r.body, r.body.contains("<msg>成功接收1张报表数据!</msg>"));
            assertEquals("data R32", RepTestSupport.read("Data/C00/acct/001/2024/ReportData/R32_C01_2024_01.cll"));
            // is_receive is read directly as the integer, so it must be exactly 1 for the single
            // received row.
            assertEquals(1, count("SELECT is_receive FROM rep_report_receive WHERE comp_code = 'C00' AND report_code = 'R32'"));

            // rep2 deletes by the module code (its folder is looked up from it)
            r = client.post("/repExchangeOfficeReport_receive_del.viewhigh", "text/xml", "<root>" + keys + "</root>");
            // The rep2 delete finds the folder through mode_code r3 in the body and removes both
            // the received file and its row.
            assertTrue(r.body, r.body.contains("<msg>成功删除1张报表数据!</msg>"));
            assertFalse(RepTestSupport.file("Data/C00/acct/001/2024/Receive/R32_C01_2024_01.cll").exists());
            assertEquals(0, count("SELECT COUNT(*) FROM rep_report_receive WHERE comp_code = 'C00' AND report_code = 'R32'"));

            // The rep form with subFunc finds nothing left after the single delete above and
            // answers with a message, not an error.
            r = client.post("/repExchangeOfficeReport.viewhigh?subFunc=receive_delall", "text/xml", "<root>" + keys + "</root>");
            assertTrue(r.body, r.body.contains("<msg>没有需要操作的数据!</msg>"));
        } finally {
            client.session().setAttribute("CompCode", "C01");
        }
    }
}
