/*
 * Tests the procedure export to a spreadsheet. This class's static methods are registered as
 * database aliases: files_items gives the data rows and files_itemsHD gives two head rows. The
 * tests download the sheet through ExcelExportTest.download and read it with POI HSSF. Row 0 holds
 * the title, rows 1 and 2 the head, and the data starts at row 3 in the three shown columns: code,
 * name and amount.
 */
package com.welvitix.base.mvc.control.data;

import static org.junit.Assert.assertEquals;

import com.welvitix.base.mvc.control.ExcelExportTest;
import com.welvitix.base.mvc.control.GenLogin;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProcExcelOutputAction: the header procedure NAME + "HD" gives the merged head rows, the
 * procedure NAME the data rows, both called with the posted values.
 */
public class ProcExcelOutputActionTest {

    /** The test's procedure (the deployment's business logic): id, name, amount of a group. */
    public static ResultSet items(Connection conn, String grp) throws SQLException {
        // The leading 'x' + code column does not appear among the three shown columns; rows are
        // ordered by code, so group A gives 床 at row 3 and 柜 at row 4.
        PreparedStatement ps = conn.prepareStatement("SELECT 'x' + code, code, name, amount FROM files_proc_item WHERE grp = ? ORDER BY code");
        ps.setString(1, grp);
        return ps.executeQuery();
    }

    /** Its head: the first column spans two rows, the second row names the parts of "金额-...". */
    public static ResultSet itemsHD(Connection conn, String grp) throws SQLException {
        // grp is not used. Both rows start with h, which is not shown. 编码 and 名称 repeat in both
        // rows, and 金额 becomes 金额-元 in the second, so 元 lands at row 2, column 2.
        return conn.createStatement().executeQuery("SELECT * FROM (VALUES ('h', '编码', '名称', '金额'),"
                + " ('h', '编码', '名称', '金额-元')) t");
    }

    /** Called without parameters: the items of every group, and the same head. */
    public static ResultSet items(Connection conn) throws SQLException {
        // Used when paras is empty; all four items are ordered by code as 01, 02, 05 and 09, which
        // puts 灯 at row 5 and 门 at row 6.
        return conn.createStatement().executeQuery("SELECT 'x' + code, code, name, amount FROM files_proc_item ORDER BY code");
    }

    public static ResultSet itemsHD(Connection conn) throws SQLException {
        // Passes null as the group, which the two-argument head ignores.
        return itemsHD(conn, null);
    }

    @BeforeClass
    public static void seed() throws Exception {
        // amount is DECIMAL(12,2), so 12.50 keeps both places and is written as the text "12.50";
        // 灯 has a NULL amount, which becomes an empty cell.
        GenLogin.sql("CREATE TABLE IF NOT EXISTS files_proc_item (code NVARCHAR(10), name NVARCHAR(50), amount DECIMAL(12,2), grp NVARCHAR(10))",
                "DELETE FROM files_proc_item",
                "INSERT INTO files_proc_item VALUES ('01', '床', 12.50, 'A'), ('02', '柜', 300.00, 'A'), ('09', '门', 1.00, 'B'), ('05', '灯', NULL, 'C')",
                "CREATE ALIAS IF NOT EXISTS files_items FOR \"" + ProcExcelOutputActionTest.class.getName() + ".items\"",
                "CREATE ALIAS IF NOT EXISTS files_itemsHD FOR \"" + ProcExcelOutputActionTest.class.getName() + ".itemsHD\"");
    }

    @Test
    public void headAndDataRowsOfTheProcedures() throws Exception {
        // paras carries the values as XML elements, here grp A, and the title is URL-encoded as
        // UTF-8.
        byte[] xls = ExcelExportTest.download("/ProcExcelOutputAction?sqlid=files_items&num=1&title="
                + URLEncoder.encode("物品", "UTF-8") + "&paras=" + URLEncoder.encode("<grp>A</grp>", "UTF-8"));
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);

        assertEquals("物品", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("编码", sheet.getRow(1).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("元", sheet.getRow(2).getCell((short) 2).getRichStringCellValue().getString());
        assertEquals("柜", sheet.getRow(4).getCell((short) 1).getRichStringCellValue().getString());
        assertEquals("12.50", sheet.getRow(3).getCell((short) 2).getRichStringCellValue().getString());
        // One title row plus two head rows plus the two group A rows makes rows 0 through 4.
        assertEquals(4, sheet.getLastRowNum());
        // title over the three shown columns, then 编码 and 名称 each over both head rows
        assertEquals(3, sheet.getNumMergedRegions());
        // Region 0 is the title, so region 1 is 编码, which spans rows 1 to 2.
        Region code = sheet.getMergedRegionAt(1);
        assertEquals(1, code.getRowFrom());
        assertEquals(2, code.getRowTo());
    }

    @Test
    public void aProcedureWithoutParametersAndAnItemWithoutAmount() throws Exception {
        byte[] xls = ExcelExportTest.download("/ProcExcelOutputAction?sqlid=files_items&num=1&title="
                + URLEncoder.encode("物品", "UTF-8") + "&paras=");
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);

        assertEquals("灯", sheet.getRow(5).getCell((short) 1).getRichStringCellValue().getString());
        assertEquals("", sheet.getRow(5).getCell((short) 2).getRichStringCellValue().getString());
        assertEquals("门", sheet.getRow(6).getCell((short) 1).getRichStringCellValue().getString());
    }

    @Test
    public void aNameThatIsNoProcedureNameIsRefused() throws Exception {
        // The encoded sqlid holds parentheses and a semicolon, which no procedure name here
        // contains; the servlet answers 400 instead of a sheet.
        HttpURLConnection conn = (HttpURLConnection) new URL(com.welvitix.base.mvc.control.WebAppFixture.start()
                + "/ProcExcelOutputAction?sqlid=" + URLEncoder.encode("x(1);drop", "UTF-8") + "&paras=").openConnection();
        assertEquals(400, conn.getResponseCode());
    }
}
