/*
 * Seeds report cells of company upl5 for two periods, then posts export requests from an admin
 * session and checks the answer's zip address and the Access file inside the zip. The read-back
 * copies the zip's first entry to a temporary .mdb and queries DataDetail_1_1 through UCanAccess,
 * so only the cells of the requested period should appear. A report type of 03 gets the error
 * answer.
 */
package com.welvitix.uploadreport.caizheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ReportJspServlet (menu/rep.xml) writes the period's report cells into a copy of the Access template
 * (through the JDBC-ODBC stand-in and UCanAccess) and answers the download address of its zip.
 */
public class ReportJspServletTest {

    private static JdbcTemplate jdbc;

    private static Client client;

    @BeforeClass
    public static void startProgram() throws Exception {
        jdbc = WebAppFixture.db();
        // Brackets quote the column name row; every seeded cell shares module 01, company upl5 and
        // account set c1.
        String insert = "insert into acct_def_detail_data(mod_code, comp_code, copy_code, report_code, acct_year,"
                + " data_period, [row], col, data) values ('01', 'upl5', 'c1', ?, ?, ?, ?, ?, ?)";
        // Two cells of period 07 in rows 2 and 1, and one cell of period 06 that the export for
        // year_month 2024-07-01 must leave out.
        jdbc.update(insert, "R01", "2024", "07", 2, 1, "upl cash");
        jdbc.update(insert, "R01", "2024", "07", 1, 1, "upl assets");
        jdbc.update(insert, "R01", "2024", "06", 1, 1, "upl june");
        client = new Client();
        HttpSession session = client.session();
        // The session is filled directly rather than through a login request.
        session.setAttribute("isAdmin", Boolean.TRUE);
        session.setAttribute("user_id", "upl_user");
    }

    private static Response export(String reportType) throws Exception {
        return client.post("/ReportJspServlet.viewhigh", "text/xml", "<root><comp_code>upl5</comp_code><copy_code>c1"
                + "</copy_code><year_month>2024-07-01</year_month><report_type>" + reportType + "</report_type></root>");
    }

    @Test
    public void exportWritesThePeriodIntoTheAccessFileAndZipsIt() throws Exception {
        // An export of type 02 runs first, so the o_list size check below covers a second request
        // in the same running program.
        export("02");
        Response r = export("01");

        // The company code and the year and month taken from year_month form the zip name,
        // followed by error 0.
        assertTrue(r.body, r.body.matches("(?s).*<url>http://[^<]*/Data/Jsp_rptZipFile/upl5\\(2024-07\\)\\.zip</url>"
                + "<error>0</error>.*"));
        // each request loads its own SQL groups
        assertEquals(1, SqlPramInfo.o_list.size());
        File zip = new File(WebAppFixture.webRoot(), "Data/Jsp_rptZipFile/upl5(2024-07).zip");
        File mdb = File.createTempFile("upl5", ".mdb");
        // The .mdb is the zip's first entry; it is copied out to a file because UCanAccess opens a
        // path.
        try (ZipFile zf = new ZipFile(zip); InputStream in = zf.getInputStream(zf.entries().nextElement())) {
            Files.copy(in, mdb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getPath())) {
            java.sql.ResultSet rs = c.createStatement().executeQuery(
                    "select strReportCode, lngRow, strData from DataDetail_1_1 order by lngRow");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(';');
            }
            // Rows come back ordered by lngRow, so the assets cell of row 1 leads, and the period
            // 06 cell is absent.
            assertEquals("R01 1 upl assets;R01 2 upl cash;", rows.toString());
        }
    }

    @Test
    public void unknownReportTypeAnswersError() throws Exception {
        Response r = export("03");

        assertTrue(r.body, r.body.contains("<error>创建上报文件时出错！</error>"));
    }
}
