/*
 * Builds a small HSSF workbook in memory, writes it to a temporary file and checks what
 * ExeclAction reads back after init: header names, column count, row length and cell strings.
 * importWorkbook is public and static, so it yields the bytes of a whole workbook without the file
 * step. The second test builds a sheet with a gap row and no end mark. The third hands init an
 * empty file.
 */
package com.welvitix.hbos.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExeclAction reads an import workbook: row 0 names the columns up to the "________" cell,
 * row 1 is the captions, the data rows end at the row whose first cell is "________".
 */
public class ExeclActionTest {

    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so the .xls
     * files of different tests never clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The workbook of an import: code, name, amount; two data rows. */
    public static byte[] importWorkbook() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("items");
        // Row 0 ends with the end mark, so the header is three names long. Row 4 holds only the
        // end mark, which leaves rows 2 and 3 as the data. Null slots become numbers.
        String[][] rows = {{"code", "name", "amount", "________"}, {"编码", "名称", "金额"}, {"01", "床", null},
            {"02", "", null}, {"________"}};
        for (int i = 0; i < rows.length; i++) {
            HSSFRow row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                HSSFCell cell = row.createCell((short) j);
                // Marks each cell's text as UTF-16 so that the non-Latin captions are stored
                // intact in this HSSF API.
                cell.setEncoding(HSSFCell.ENCODING_UTF_16);
                if (rows[i][j] == null) {
                    // A null slot takes i * 10 + 5 as a number: row 2 gets 25 and row 3 gets 35,
                    // which the test reads back as the text 25.0.
                    cell.setCellValue(i * 10 + 5);
                } else {
                    cell.setCellValue(rows[i][j]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    @Test
    public void readsHeaderAndDataRowsUpToTheEndMarks() throws Exception {
        File file = tmp.newFile("items.xls");
        FileOutputStream out = new FileOutputStream(file);
        out.write(importWorkbook());
        out.close();
        // Every test calls init after construction and before any getter.
        ExeclAction reader = new ExeclAction(file.getPath());
        reader.init();

        assertArrayEquals(new String[] {"code", "name", "amount"}, reader.getHeaderName());
        assertEquals(3, reader.getColNum());
        // Row length 4 counts rows 0 to 3; the end-mark row 4 is left out.
        assertEquals(4, reader.getRowLength());
        assertEquals("床", reader.getCellStringValue(reader.getHSSFCell(2, 1)));
        // numbers come as doubles, empty text as one blank
        assertEquals("25.0", reader.getCellStringValue(reader.getHSSFCell(2, 2)));
        assertEquals(" ", reader.getCellStringValue(reader.getHSSFCell(3, 1)));
    }

    @Test
    public void withoutTheEndMarkTheLastRowIsReadAndAMissingRowReadsBlank() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("items");
        sheet.createRow(0).createCell((short) 0).setCellValue("code");
        sheet.createRow(1).createCell((short) 0).setCellValue("caption");
        // Row 2 is never created, so the sheet has rows 0, 1 and 3 and no end mark.
        sheet.createRow(3).createCell((short) 0).setCellValue("02");
        File file = tmp.newFile("open.xls");
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
        ExeclAction reader = new ExeclAction(file.getPath());
        reader.init();

        // With no end mark the length runs to the last row: index 3 plus one gives 4.
        assertEquals(4, reader.getRowLength());
        assertEquals(" ", reader.getCellStringValue(reader.getHSSFCell(2, 0)));
        assertEquals("02", reader.getCellStringValue(reader.getHSSFCell(3, 0)));
    }

    @Test(expected = IllegalStateException.class)
    public void aFileThatIsNoWorkbookFailsInit() throws Exception {
        // newFile gives an empty file, which is no workbook, so init is expected to throw
        // IllegalStateException.
        new ExeclAction(tmp.newFile("a.xls").getPath()).init();
    }
}
