/*
 * Imports every sheet of an uploaded workbook as a report of unit C7, copy 001, year 2026 and
 * group 020. It replaces that year's old reports of the group, both table rows and .cll files. The
 * first test lays out the workbook, ReportData and Mod files and the rows of the old and earlier
 * year, then checks the new rows, the kept 2025 report and the copied or removed files. The second
 * test checks a missing workbook and one reached by a path out of the upload folder. Both log in
 * fresh and share the database and web root.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * ReportAction: the old reports of the group in that year go (rows and .cll files), every sheet of
 * upload/NAME becomes a report definition and its ReportData .cll is copied into Mod.
 */
public class ReportActionTest {

    /**
     * Creates missing parent folders, then writes the bytes.
     */
    private static void write(File f, byte[] content) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
    }

    /**
     * Every request uses the same unit, year and group and names the workbook and data period 12.
     */
    private static String request(String excel) {
        return "<root><comp_code>C7</comp_code><copy_code>001</copy_code><budg_year>2026</budg_year><report_code>020</report_code>"
                + "<report_name>预算</report_name><excel_name>" + excel + "</excel_name><data_period>12</data_period></root>";
    }

    @Test
    public void replacesTheGroupsReportsByTheSheetsOfTheWorkbook() throws Exception {
        File root = WebAppFixture.webRoot();
        // Report files of the year live under Data/C7/budget/001/2026, in ReportData and Mod.
        File year = new File(root, "Data/C7/budget/001/2026");
        // Three sheets give three reports, numbered in sheet order.
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("income");
        wb.createSheet("cost");
        wb.createSheet("spare");
        File book = new File(root, "upload/files_budget.xls");
        book.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(book);
        wb.write(out);
        out.close();
        // ReportData files exist for the first two reports only, named code_unit_year_period.
        write(new File(year, "ReportData/9992001_C7_2026_12.cll"), "cll one".getBytes("UTF-8"));
        write(new File(year, "ReportData/9992002_C7_2026_12.cll"), "cll two".getBytes("UTF-8"));
        // Mod file of the old 2026 report 9992009, which the import must delete.
        write(new File(year, "Mod/2026_9992009.cll"), "old".getBytes("UTF-8"));
        // 9992009 is the old 2026 report of group 020 with data and detail rows; 9992001 of 2025
        // must survive.
        GenLogin.sql("INSERT INTO acct_def VALUES ('09', 'C7', '001', '2026', '9992009', 'old', '4', '1', 'old', '0', '020')",
                "INSERT INTO acct_def_data VALUES ('09', 'C7', '001', '2026', '9992009', '20', 'C7', '0')",
                "INSERT INTO acct_def_detail VALUES ('09', 'C7', '001', '9992009')",
                "INSERT INTO acct_def VALUES ('09', 'C7', '001', '2025', '9992001', 'last year', '4', '1', 'last year', '0', '020')",
                "INSERT INTO acct_def_data VALUES ('09', 'C7', '001', '2025', '9992001', '20', 'C7', '0')");
        Client c = GenLogin.login(true);

        // A successful import answers this fixed text.
        assertEquals("my name is testuser", c.post("/ReportAction.viewhigh", "text/xml", request("files_budget.xls")).body.trim());

        // Codes run from 9992001 in sheet order, and both name and note take the sheet name.
        assertEquals(Arrays.asList("9992001|income|income", "9992002|cost|cost", "9992003|spare|spare"),
                GenLogin.rows("SELECT report_code, report_name, note FROM acct_def WHERE comp_code = 'C7' AND group_code = '020' AND acct_year = '2026' ORDER BY report_code"));
        // Each new report gets a data row with period 20.
        assertEquals(Arrays.asList("9992001|20", "9992002|20", "9992003|20"),
                GenLogin.rows("SELECT report_code, data_period FROM acct_def_data WHERE comp_code = 'C7' AND acct_year = '2026' ORDER BY report_code"));
        // the reports of another year stay
        assertEquals(Arrays.asList("9992001|last year"), GenLogin.rows("SELECT report_code, report_name FROM acct_def WHERE acct_year = '2025'"));
        assertEquals(1, GenLogin.rows("SELECT * FROM acct_def_data WHERE acct_year = '2025'").size());
        // The detail row of the replaced report is removed.
        assertEquals(0, GenLogin.rows("SELECT * FROM acct_def_detail WHERE comp_code = 'C7'").size());
        assertFalse(new File(year, "Mod/2026_9992009.cll").exists());
        // Mod gets a copy of the matching ReportData file, named year_code.
        assertEquals("cll two", new String(Files.readAllBytes(new File(year, "Mod/2026_9992002.cll").toPath()), "UTF-8"));
        // a sheet without report data leaves no empty file in Mod
        assertFalse(new File(year, "Mod/2026_9992003.cll").exists());
    }

    @Test
    public void aMissingWorkbookOrOneOutsideTheUploadFolderAddsNoReport() throws Exception {
        Client c = GenLogin.login(true);
        // This workbook lies in the web root itself, outside upload.
        FileOutputStream out = new FileOutputStream(new File(WebAppFixture.webRoot(), "files_outside.xls"));
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("outside");
        wb.write(out);
        out.close();

        // A workbook missing from upload answers the import error.
        assertEquals("<error>报表导入失败</error>", c.post("/ReportAction.viewhigh", "text/xml", request("files_none.xls")).body.trim());
        // A path climbing out of upload still answers the success text, but no report is added.
        assertEquals("my name is testuser", c.post("/ReportAction.viewhigh", "text/xml", request("../files_outside.xls")).body.trim());

        // Neither request added a report for C7.
        assertTrue(GenLogin.rows("SELECT * FROM acct_def WHERE comp_code = 'C7'").isEmpty());
    }
}
