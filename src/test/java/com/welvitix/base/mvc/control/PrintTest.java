/*
 * Checks the print actions over HTTP with one shared client. PrintAction splits a posted table
 * into pages sized for the paper; the template actions store SQL in sys_prn_templet and run it
 * with named values; CustomPrintAction writes description and format files under a user data
 * folder. The class-level setup recreates files_prn_item with three rows, so the template tests
 * start from the same data. count measures the pages and rows of an answer by counting tags.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Printing: PrintAction pages a posted table for the paper of base/print/print.xml,
 * PrintTempletSaveAction / PrintTempletExecAction keep and run SQL templates in sys_prn_templet,
 * CustomPrintAction writes the description, format and view files of a custom print.
 */
public class PrintTest {

    /**
     * Logged in once before all tests.
     */
    private static Client client;

    @BeforeClass
    public static void login() throws Exception {
        client = GenLogin.login(true);
        // Emptying the table first means only the three rows count: 01 (12.50, A), 02 (300.00, A)
        // and 09 (1.00, B).
        GenLogin.sql("CREATE TABLE IF NOT EXISTS files_prn_item (code NVARCHAR(10), name NVARCHAR(50), amount DECIMAL(12,2), grp NVARCHAR(10))",
                "DELETE FROM files_prn_item",
                "INSERT INTO files_prn_item VALUES ('01', '床', 12.50, 'A'), ('02', '柜', 300.00, 'A'), ('09', '门', 1.00, 'B')");
    }

    /**
     * Counts occurrences by splitting on the literal text. "a<tr>b<tr>" splits into 3 pieces,
     * giving 2; the -1 limit keeps a trailing empty piece so a match at the end still counts.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void printActionSplitsTheRowsIntoPagesOfThePaper() throws Exception {
        // The head row has two cells, the second spanning two columns, over three columns.
        StringBuilder body = new StringBuilder("<root><paper>A4</paper><fix>1</fix><top><maintitle>物品表</maintitle></top>"
                + "<table class='grid'><colgroup><col style='width:25mm'/><col style='width:30mm'/><col style='width:30mm'/></colgroup>"
                + "<thead><tr><td>编码</td><td colspan='2'>物品</td></tr></thead><tbody>");
        // 30 rows of three cells: number, 床 plus number, and ten times the number.
        for (int i = 1; i <= 30; i++) {
            body.append("<tr><td>").append(i).append("</td><td>床").append(i).append("</td><td>").append(i * 10).append("</td></tr>");
        }
        body.append("</tbody></table><bottom></bottom></root>");

        Response r = client.post("/PrintAction.viewhigh", "text/xml", body.toString());

        // A4 landscape: 210 - 15 - 15 - 10.7 (title) = 169.3 mm, less one head row of 8 mm, 7 mm a row
        assertTrue(r.body, r.body.startsWith("<?xml version='1.0' encoding='GBK'?><root><top><maintitle>物品表</maintitle></top>"));
        // 169.3 mm less the 8 mm head row is 161.3 mm, room for 23 rows of 7 mm, so the 30 rows
        // need 2 pages.
        assertEquals(2, count(r.body, "<table class='grid'>"));
        String second = r.body.substring(r.body.lastIndexOf("<table"));
        // Page two holds the head row plus the remaining 7 rows, 24 to 30.
        assertEquals(1 + 7, count(second, "<tr>"));
        // The head is repeated on the second page, with its span kept.
        assertTrue(second, second.contains("<th class='' rowspan='1' colspan='2'>物品</th>"));
        // Row 24 is the first row after the 23 of page one.
        assertTrue(second, second.contains(">床24</td>"));
        // All 90 data cells appear once across the pages.
        assertEquals(30 * 3, count(r.body, "<td "));
    }

    @Test
    public void savedTemplateRunsWithTheNamedValues() throws Exception {
        // :grp: sits inside quotes and :min: is bare; both are named values filled in at run time.
        Response r = client.post("/PrintTempletSaveAction.viewhigh", "text/xml", "<root><sql_code>files_prn</sql_code>"
                + "<head_count>1</head_count><sql_text>SELECT code, name, amount FROM files_prn_item WHERE grp = ':grp:' AND amount > :min: ORDER BY code"
                + "</sql_text></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // Head count 1 of three columns leaves a detail count of 2, and the names are stored with
        // a trailing comma.
        assertEquals(Arrays.asList("1|code,name,amount,|2"),
                GenLogin.rows("SELECT head_count, LOWER(col_names), detail_count FROM sys_prn_templet WHERE sql_code = 'files_prn'"));

        // grp A and min 1 select rows 01 and 02; 09 is in group B.
        r = client.post("/PrintTempletExecAction.viewhigh", "text/xml", "<root><sql_code>files_prn</sql_code><grp>A</grp><min>1</min></root>");

        assertTrue(r.body, r.body.contains("<thead>1</thead>"));
        // Two tr for the two selected rows.
        assertEquals(2, count(r.body, "<tr>"));
        assertTrue(r.body, r.body.contains("柜"));
        // 门 belongs to row 09 of group B.
        assertFalse(r.body, r.body.contains("门"));

        // init saves the stored template again, with the columns its SQL has now
        GenLogin.sql("UPDATE sys_prn_templet SET col_names = 'x' WHERE sql_code = 'files_prn'");
        // With init=true only sql_code is sent; the stored SQL gives the columns back.
        r = client.post("/PrintTempletSaveAction.viewhigh?init=true", "text/xml", "<root><sql_code>files_prn</sql_code></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(Arrays.asList("code,name,amount,"),
                GenLogin.rows("SELECT LOWER(col_names) FROM sys_prn_templet WHERE sql_code = 'files_prn'"));
    }

    @Test
    public void templateErrorsAnswerTheProgramsMessages() throws Exception {
        Response r = client.post("/PrintTempletSaveAction.viewhigh", "text/xml", "<root><sql_code>files_prn2</sql_code>"
                + "<head_count>4</head_count><sql_text>SELECT code, name FROM files_prn_item</sql_text></root>");
        // Head count 4 is more than the two output columns, so saving is refused.
        assertTrue(r.body, r.body.contains("<error>主表字段数不能大于输出字段数！</error>"));
        // The refused template leaves no row.
        assertTrue(GenLogin.rows("SELECT * FROM sys_prn_templet WHERE sql_code = 'files_prn2'").isEmpty());

        r = client.post("/PrintTempletExecAction.viewhigh", "text/xml", "<root><sql_code>files_none</sql_code></root>");
        // An unknown sql_code answers the missing-template message.
        assertTrue(r.body, r.body.contains("<error>请配置SQL模板语句！</error>"));
    }

    /**
     * Builds a CustomPrintAction request: action, user data folder, print name, path and the three
     * file names, with content passed unescaped.
     */
    private static String customPrint(String action, String dataDir, String content) {
        return "<root><Action>" + action + "</Action><Context><UserDataDir>" + dataDir + "</UserDataDir><Name>items</Name>"
                + "<Path>/print/files/</Path><DescFile>items_desc.xml</DescFile><FormateFile>items_formate.xml</FormateFile>"
                + "<ViewFile>items.xsl</ViewFile></Context><XMLContent>" + content + "</XMLContent></root>";
    }

    @Test
    public void customPrintSavesDescriptionAndFormatFiles() throws Exception {
        // SaveDesc with user data folder userdata/ should write under userdata/print/files in the
        // web root.
        Response r = client.post("/CustomPrintAction.viewhigh", "text/xml", customPrint("SaveDesc", "userdata/",
                "<Desc><![CDATA[<root><maintitle>物品表</maintitle><colgroup><col style='width:40mm'/><col style='width:30mm'/>"
                        + "</colgroup><thead><tr><th colspan='2'>物品</th></tr><tr><th>编码</th><th>名称</th></tr></thead></root>]]></Desc>"));

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        File dir = new File(WebAppFixture.webRoot(), "userdata/print/files");
        String desc = new String(Files.readAllBytes(new File(dir, "items_desc.xml").toPath()));
        // The col widths in mm, 40 and 30, go to the two lowest head cells, not to the spanning
        // one.
        assertTrue(desc, desc.contains("name='编码' width='40'"));
        assertTrue(desc, desc.contains("name='名称' width='30'"));
        String formate = new String(Files.readAllBytes(new File(dir, "items_formate.xml").toPath()));
        assertTrue(formate, formate.contains("<maintitle>物品表</maintitle>"));
        // The spanning head cell is written as a td with colspan 2 and rowspan 1.
        assertTrue(formate, formate.contains("colspan='2' rowspan='1'>物品</td>"));

        // A user data folder of ../../ leads outside the web root and must fail.
        r = client.post("/CustomPrintAction.viewhigh", "text/xml", customPrint("SaveDesc", "../../",
                "<Desc><![CDATA[<root/>]]></Desc>"));
        assertTrue(r.body, r.body.contains("<error>操作失败</error>"));
    }
}
