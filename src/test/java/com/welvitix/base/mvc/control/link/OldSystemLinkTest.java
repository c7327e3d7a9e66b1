/*
 * Drives the old-system actions through the web app fixture with one admin session. The connect
 * and fetch tests post positional XML parameters built by params: first too few values, which the
 * parameter check rejects, then a full set aimed at a port that was just released, so the database
 * connection itself fails. The zip test seeds ledger rows, downloads the workbook zip over plain
 * HTTP, reads entry names as GBK, parses the first workbook with POI and checks that a copy of the
 * zip is also stored under the web root. startProgram must run first because it sets the shared
 * session, the login timeout and the closed port.
 */
package com.welvitix.base.mvc.control.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The old system is another SQL Server (host); here: the parameter check, the failed connection to
 * the address the user types, and the zip of the workbooks (ExcelOutputZipAction, web.xml).
 */
public class OldSystemLinkTest {

    /**
     * Shared by every test; its session carries the admin flag and user id set once in
     * startProgram, so no test logs in.
     */
    private static Client client;

    private static int closedPort;

    @BeforeClass
    public static void startProgram() throws Exception {
        WebAppFixture.start();
        client = new Client();
        HttpSession session = client.session();
        session.setAttribute("isAdmin", Boolean.TRUE);
        session.setAttribute("user_id", "upl_user");
        // a refused connection fails at once instead of retrying for the driver's default login time
        DriverManager.setLoginTimeout(3);
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves a
        // port number with no listener, so a connection to it is refused unless another process
        // takes it meanwhile.
        ServerSocket s = new ServerSocket(0);
        closedPort = s.getLocalPort();
        s.close();
    }

    @AfterClass
    public static void resetLoginTimeout() {
        // The login timeout is global to the JVM, so it is set back to 0, the no-limit default, to
        // keep the 3-second limit out of later test classes.
        DriverManager.setLoginTimeout(0);
    }

    private static String params(String... values) {
        StringBuilder sb = new StringBuilder("<root>");
        for (int i = 0; i < values.length; i++) {
            sb.append("<p").append(i).append('>').append(values[i]).append("</p").append(i).append('>');
        }
        return sb.append("</root>").toString();
    }

    @Test
    public void connectChecksParametersThenTheOldServer() throws Exception {
        // Two values fall short of the six that the full connect call below sends.
        Response few = client.post("/ConnectOldSystemAction.viewhigh", "text/xml", params("1", "127.0.0.1"));
        assertTrue(few.body, few.body.contains("<error>请核查连接参数！</error>"));

        Response down = client.post("/ConnectOldSystemAction.viewhigh", "text/xml",
                params("1", "127.0.0.1", String.valueOf(closedPort), "upl_old", "sa", "x"));
        assertTrue(down.body, down.body.contains("<error>连接数据库失败，请检查网络或连接参数！</error>"));
    }

    @Test
    public void fetchChecksParametersThenTheOldServer() throws Exception {
        // Three values fall short of the ten the full fetch call sends: connection, then company,
        // copy, year and month.
        Response few = client.post("/FetchOldDataAction.viewhigh", "text/xml", params("1", "127.0.0.1", "1433"));
        assertTrue(few.body, few.body.contains("<error>请核查连接参数！</error>"));

        Response down = client.post("/FetchOldDataAction.viewhigh", "text/xml", params("1", "127.0.0.1",
                String.valueOf(closedPort), "upl_old", "sa", "x", "01", "001", "2019", "12"));
        assertTrue(down.body, down.body.contains("<error>获取原系统数据库数据异常！</error>"));
    }

    @Test
    public void workbooksOfTheQueriesThatRunAreZipped() throws Exception {
        JdbcTemplate jdbc = WebAppFixture.db();
        String ins = "insert into acct_ledger_old (comp_code, copy_code, acct_year, acct_subj_code, acct_subj_name,"
                + " direction, end_os) values ('upl6', '001', '2019', ?, ?, ?, ?)";
        // Direction 0 rows appear with the debit label, 1 with the credit label. The expected row
        // for 1001 shows 140.00, its own 100 plus the 40 of child 100101, and 2001 with 30 shows
        // -30.00.
        jdbc.update(ins, "1001", "upl cash", 0, 100);
        jdbc.update(ins, "100101", "upl cash rmb", 0, 40);
        jdbc.update(ins, "2001", "upl loan", 1, 30);

        HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start()
                + "/ExcelOutputZipAction?comCode=upl6&copCode=001&acctYear=2019").openConnection();
        List<String> names = new ArrayList<String>();
        byte[] first = null;
        // Entry names hold Chinese characters; reading them with the wrong charset would garble
        // the names the assertion compares.
        try (ZipInputStream zin = new ZipInputStream(conn.getInputStream(), Charset.forName("GBK"))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                names.add(e.getName());
                // Only the "01_" workbook is kept; readAll stops at the end of the current entry,
                // so the loop can go on to the next one.
                if (e.getName().startsWith("01_")) {
                    first = readAll(zin);
                }
            }
        }
        // Sorted because the assertion does not depend on the order entries are written in.
        Collections.sort(names);
        // the T-SQL batches (DECLARE, #temp) run on SQL Server only
        assertEquals("[01_旧会计科目.xls, 04_新会计科目.xls, 05_新旧科目对照（财务科目）.xls, 06_新旧科目对照（预算科目）.xls,"
                + " 08_余额调整.xls]", names.toString());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(first)).getSheetAt(0);
        assertEquals("科目编码", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("1001 upl cash 借 140.00|2001 upl loan 贷 -30.00", row(sheet, 1) + "|" + row(sheet, 3));
        // Besides streaming it, the action leaves the zip at a path built from company, copy and
        // year.
        assertTrue(new File(WebAppFixture.webRoot(), "Data/upl6/acct/001/2019/download/衔接工具工作底稿.zip").isFile());

        // Values of "..", which would climb directories in that stored path, get status 400.
        conn = (HttpURLConnection) new URL(WebAppFixture.start()
                + "/ExcelOutputZipAction?comCode=..&copCode=..&acctYear=..").openConnection();
        assertEquals(400, conn.getResponseCode());
    }

    /**
     * Joins the first four cells of row r with spaces; every cell is read as a rich string, so all
     * four, amounts included, must be stored as text.
     */
    private static String row(HSSFSheet sheet, int r) {
        StringBuilder sb = new StringBuilder();
        for (short c = 0; c < 4; c++) {
            sb.append(c == 0 ? "" : " ").append(sheet.getRow(r).getCell(c).getRichStringCellValue().getString());
        }
        return sb.toString();
    }

    /**
     * Reads until read returns a count of 0 or less; at the end of a zip entry ZipInputStream
     * returns -1.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
