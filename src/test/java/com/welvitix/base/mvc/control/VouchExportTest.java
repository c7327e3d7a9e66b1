/*
 * Tests the voucher export. The first test fills files_vouch with four rows, two of them for month
 * 02, and asks for months 1 to 2. The export file must then carry the 01 row and both 02 rows but
 * not 03, and the zip must hold that file. The second test drops the table, and because the first
 * test creates the table only if it is missing and then empties it, either run order works.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * VouchExport: the request's SQL runs once a month from begin_month to end_month, its rows are
 * appended to upload/ID/ID.xml inside the voucher element, and the folder is zipped.
 */
public class VouchExportTest {

    @Test
    public void appendsEveryMonthAndZipsTheFolder() throws Exception {
        // CREATE IF NOT EXISTS followed by DELETE lets this run after the table was dropped, or
        // after earlier rows were left in it.
        GenLogin.sql("CREATE TABLE IF NOT EXISTS files_vouch (month_no NVARCHAR(2), note NVARCHAR(50))",
                "DELETE FROM files_vouch",
                "INSERT INTO files_vouch VALUES ('01', '一月'), ('02', '二月甲'), ('02', '二月乙'), ('03', '三月')");
        Client c = GenLogin.login(true);

        Response r = c.post("/filesVouchExport.viewhigh", "text/xml", "<root><begin_month>1</begin_month><end_month>2</end_month></root>");

        File xml = new File(WebAppFixture.webRoot(), "upload/filesVouchExport/filesVouchExport.xml");
        // The answer body is the path of the written XML file.
        assertEquals(xml.getPath(), r.body.trim());
        String text = new String(Files.readAllBytes(xml.toPath()), "GB18030");
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"GB18030\"?><凭证 xmlns="));
        // Each month's rows follow one newline on a single line, so both 02 rows sit together, and
        // the voucher element closes after a final newline.
        assertTrue(text, text.endsWith("\n<month>01:一月</month>\n<month>02:二月甲</month><month>02:二月乙</month>\n</凭证>"));
        ZipFile zip = new ZipFile(new File(WebAppFixture.webRoot(), "upload/filesVouchExport.zip"));
        // The entry is accepted with or without the folder prefix.
        assertTrue(zip.getEntry("filesVouchExport.xml") != null || zip.getEntry("filesVouchExport/filesVouchExport.xml") != null);
        zip.close();
    }

    @Test
    public void aMissingEndMonthIsRefusedAndAFailingQueryAnswersTheError() throws Exception {
        Client c = GenLogin.login(true);
        Response r = c.post("/filesVouchExport.viewhigh", "text/xml", "<root><begin_month>1</begin_month></root>");

        assertEquals("error:参数end_month为空!", r.body.trim());
        // With the table gone the query fails, and the action answers a fixed message rather than
        // the database error.
        GenLogin.sql("DROP TABLE IF EXISTS files_vouch");
        r = c.post("/filesVouchExport.viewhigh", "text/xml", "<root><begin_month>1</begin_month><end_month>1</end_month></root>");
        assertEquals("error:生成文件失败!", r.body.trim());
    }
}
