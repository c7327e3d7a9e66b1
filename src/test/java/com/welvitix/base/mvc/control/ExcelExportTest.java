/*
 * Exercises three Excel writers against a files_item table seeded with five group-A rows and one
 * group-B row. The ExcelOutputAction servlets are fetched by plain GET through download and parsed
 * sheet by sheet with POI. ExportExcelAction and OutputAction write files under the web root,
 * which are then read back with jxl. Tests that add or delete rows restore the table by calling
 * seed again in finally, because seed deletes every row and inserts the six again.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Excel export: the servlets ExcelOutputAction(1) answer with a workbook paged into sheets,
 * ExportExcelAction writes Data/export/excel_ID.xls, OutputAction writes download/USER/HBOS.xls.
 */
public class ExcelExportTest {

    @BeforeClass
    public static void seed() throws Exception {
        // CREATE IF NOT EXISTS followed by DELETE makes seed repeatable, so tests can call it at
        // any time to get back exactly the six rows.
        GenLogin.sql("CREATE TABLE IF NOT EXISTS files_item (code NVARCHAR(10), name NVARCHAR(50), amount DECIMAL(12,2), grp NVARCHAR(10))",
                "DELETE FROM files_item",
                "INSERT INTO files_item VALUES ('01', '床', 12.50, 'A'), ('02', '柜', 300.00, 'A'), ('03', '椅', 45.00, 'A'),"
                        + " ('04', '桌', 99.90, 'A'), ('05', '灯', 17.00, 'A'), ('09', '门', 1.00, 'B')");
    }

    /** GET of a servlet answering a file: the bytes as sent. */
    public static byte[] download(String pathAndQuery) throws Exception {
        // WebAppFixture.start() supplies the base URL; any status other than 200 fails the test
        // before the body is read.
        HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start() + pathAndQuery).openConnection();
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the body until read reports the end; an empty answer gives an empty array, which
        // the no-workbook test checks for.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String query(String servlet, String pageSize) throws Exception {
        // The query names the filesItemList definition and passes paras as URL-encoded XML
        // selecting group A, a title and three head names. numFormate=3 marks the third column,
        // counting from 1, as numeric. pageSize comes last so callers can strip it with replace.
        return "/" + servlet + "?sqlid=filesItemList&paras=" + URLEncoder.encode("<grp>A</grp>", "UTF-8")
                + "&title=" + URLEncoder.encode("物品", "UTF-8") + "&head=" + URLEncoder.encode("编码,名称,金额", "UTF-8")
                + "&numFormate=3&pageSize=" + pageSize;
    }

    private static String cell(HSSFSheet sheet, int row, int col) {
        // Reads text cells only, with the short column index this POI API takes; numeric cells are
        // read directly with getNumericCellValue in the tests.
        return sheet.getRow(row).getCell((short) col).getRichStringCellValue().getString();
    }

    @Test
    public void excelOutputActionPagesTheRowsIntoSheets() throws Exception {
        // Page size 2 over the five group-A rows gives sheets of 2, 2 and 1 data rows, so 3
        // sheets.
        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(download(query("ExcelOutputAction", "2"))));

        assertEquals(3, wb.getNumberOfSheets());
        assertEquals("物品第2页", wb.getSheetName(1));
        HSSFSheet second = wb.getSheetAt(1);
        // Each sheet repeats the title in row 0 and the heads in row 1, so data starts at row 2:
        // on sheet 2, rows 2 and 3 hold items 03 and 04.
        assertEquals("物品", cell(second, 0, 0));
        assertEquals("金额", cell(second, 1, 2));
        assertEquals("03", cell(second, 2, 0));
        assertEquals("桌", cell(second, 3, 1));
        // a number column holding digits is written as a number
        assertEquals(45.0, second.getRow(2).getCell((short) 2).getNumericCellValue(), 0.001);
        // The last sheet holds only item 05, so its last row index is 2: title, heads and one data
        // row.
        assertEquals("灯", cell(wb.getSheetAt(2), 2, 1));
        assertEquals(2, wb.getSheetAt(2).getLastRowNum());
    }

    @Test
    public void excelOutputAction1FillsEveryPageAndNoEmptyOne() throws Exception {
        // With 05 deleted, four rows remain; at page size 2, ExcelOutputAction1 must give exactly
        // two full sheets and no empty third one.
        GenLogin.sql("DELETE FROM files_item WHERE code = '05'");
        try {
            HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(download(query("ExcelOutputAction1", "2"))));

            assertEquals(2, wb.getNumberOfSheets());
            // Item 04 is the second data row of sheet 2, at row index 3, and its 99.90 is read
            // back as the number 99.9.
            assertEquals("04", cell(wb.getSheetAt(1), 3, 0));
            assertEquals(99.9, wb.getSheetAt(1).getRow(3).getCell((short) 2).getNumericCellValue(), 0.001);
        } finally {
            // Re-inserts the deleted row so later tests see all six rows again.
            seed();
        }
    }

    @Test
    public void excelOutputActionWithoutPageSizePutsAllRowsOnOneSheet() throws Exception {
        // Without pageSize everything goes on one sheet, and the fifth data row, item 05, sits at
        // index 6 below the title and head rows.
        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(download(query("ExcelOutputAction", "").replace("&pageSize=", ""))));

        assertEquals(1, wb.getNumberOfSheets());
        assertEquals("灯", cell(wb.getSheetAt(0), 6, 1));
    }

    @Test
    public void excelOutputAction1ExportsARowWithAnEmptyNumber() throws Exception {
        // The row with an empty code is in group A, so it is exported, and its empty code lands in
        // a column that numFormate=1,3 makes numeric.
        GenLogin.sql("INSERT INTO files_item VALUES ('', '箱', 8.00, 'A')");
        try {
            HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(download(
                    query("ExcelOutputAction1", "").replace("numFormate=3", "numFormate=1,3")))).getSheetAt(0);

            // The empty-code row appears first, at row 2, and still exports its name, while item
            // 01 on row 3 becomes the number 1.
            assertEquals("箱", cell(sheet, 2, 1));
            assertEquals(1.0, sheet.getRow(3).getCell((short) 0).getNumericCellValue(), 0.001);
        } finally {
            seed();
        }
    }

    @Test
    public void noRowsOrUnreadableParametersAnswerNoWorkbook() throws Exception {
        // Group Z matches no row, and the answer is then an empty body with status 200 instead of
        // a workbook.
        assertEquals(0, download(query("ExcelOutputAction", "").replace("%3Cgrp%3EA", "%3Cgrp%3EZ")).length);
        for (String servlet : new String[] {"ExcelOutputAction", "ExcelOutputAction1"}) {
            // %26 decodes to a bare ampersand inside paras, which is not well-formed XML, and both
            // servlets answer with an empty body.
            assertEquals(servlet, 0, download(query(servlet, "").replace("%3Cgrp%3EA", "%3Cgrp%3EA%26B")).length);
        }
    }

    @Test
    public void exportExcelActionWritesTheChosenColumnsUnderDataExport() throws Exception {
        Client c = GenLogin.login(true);
        // perms holds the definition ids this session may export, and the action checks the
        // requested id against it.
        c.session().setAttribute("perms", Arrays.asList("filesItemList"));

        // cols 2,3 choose the second and third SQL columns, counting from 1 (name and amount),
        // which are written under the two given heads.
        Response r = c.post("/ExportExcelAction.viewhigh", "text/xml",
                "<root><id>filesItemList</id><head>名称,金额</head><cols>2,3</cols><grp>A</grp></root>");

        // The answer is the file's web path, named after the id, so every export of the same id
        // overwrites the previous file.
        assertEquals("/Data/export/excel_filesItemList.xls", r.body.trim());
        jxl.Workbook wb = jxl.Workbook.getWorkbook(new File(WebAppFixture.webRoot(), "Data/export/excel_filesItemList.xls"));
        jxl.Sheet sheet = wb.getSheet(0);
        assertEquals("名称", sheet.getCell(0, 0).getContents());
        assertEquals("床", sheet.getCell(0, 1).getContents());
        // jxl addresses cells as (column, row), so this is the amount of the second item, kept as
        // text with two decimals; 6 rows means the head row plus five items.
        assertEquals("300.00", sheet.getCell(1, 2).getContents());
        assertEquals(6, sheet.getRows());

        // without head and cols: every column, named as the SQL names it (none kept from the last export)
        c.post("/ExportExcelAction.viewhigh", "text/xml", "<root><id>filesItemList</id><head></head><cols></cols><grp>A</grp></root>");
        sheet = jxl.Workbook.getWorkbook(new File(WebAppFixture.webRoot(), "Data/export/excel_filesItemList.xls")).getSheet(0);
        // With head and cols empty, the first head is the SQL's own column name code, compared in
        // lower case.
        assertEquals("code", sheet.getCell(0, 0).getContents().toLowerCase());
        assertEquals("300.00", sheet.getCell(2, 2).getContents());

        // a column number the SQL does not have
        r = c.post("/ExportExcelAction.viewhigh", "text/xml",
                "<root><id>filesItemList</id><head>名称</head><cols>7</cols><grp>A</grp></root>");
        // Column 7 is beyond the SQL's columns, so the export fails and the answer is the errors
        // element instead of a path.
        assertEquals("<errors>导出Excel出错！</errors>", r.body.trim());
    }

    @Test
    public void exportExcelActionChecksThePermOfTheSql() throws Exception {
        Client c = GenLogin.login(true);
        // A perms list without filesItemList makes the same kind of request answer the permission
        // error.
        c.session().setAttribute("perms", Arrays.asList("other"));

        Response r = c.post("/ExportExcelAction.viewhigh", "text/xml",
                "<root><id>filesItemList</id><head></head><cols></cols><grp>A</grp></root>");

        assertTrue(r.body, r.body.contains("<error>此用户没有此权限</error>"));
    }

    @Test
    public void outputActionWritesThePostedTableSkippingHiddenCells() throws Exception {
        Client c = GenLogin.login(true);

        // Column widths are given in mm and px, the first row spans two columns, and the second
        // row has three cells, the middle one hidden.
        Response r = c.post("/globalOutput.viewhigh", "text/xml", "<root><table><colgroup><col style=\"width:57mm\"/>"
                + "<col style=\"width:137px\"/></colgroup>"
                + "<tr><td colspan=\"2\">物品表</td></tr>"
                + "<tr><td>床</td><td style=\"display:none\">x</td><td class=\"numberText\">12.50</td></tr>"
                + "<tr><td>柜</td><td>300.00</td></tr></table></root>");

        // The file is written under download plus the session's user code, gen01, as HBOS.xls with
        // a sheet of that name.
        assertTrue(r.body, r.body.contains("<msg>/download/gen01/HBOS.xls</msg>"));
        jxl.Workbook wb = jxl.Workbook.getWorkbook(new File(WebAppFixture.webRoot(), "download/gen01/HBOS.xls"));
        jxl.Sheet sheet = wb.getSheet("HBOS");
        assertEquals("物品表", sheet.getCell(0, 0).getContents());
        // a hidden cell is not written; the cells after it keep their column
        assertEquals("", sheet.getCell(1, 1).getContents());
        assertEquals("12.50", sheet.getCell(2, 1).getContents());
        assertEquals("柜", sheet.getCell(0, 2).getContents());
        // jxl reports column width in 1/256 of a character, so the 57mm column became 30
        // characters.
        assertEquals(30, sheet.getColumnView(0).getSize() / 256);
        // Only the colspan cell produces a merged range.
        assertEquals(1, sheet.getMergedCells().length);

        r = c.post("/globalOutput.viewhigh", "text/xml", "<root><table></table></root>");
        // A posted table with no td is answered with an error.
        assertTrue(r.body, r.body.contains("<error>提交xml没有td</error>"));
    }
}
