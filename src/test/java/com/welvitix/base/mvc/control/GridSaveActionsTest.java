/*
 * Posts to each grid-save action registered under a gen name and checks both the answer and the
 * rows left in the tables that seed creates. gen_doc keeps whole request bodies, gen_bill and
 * gen_bill_detail hold master and detail rows, gen_user holds passwords, and gen_item holds items.
 * One logged-in client, whose session supplies gen01 and the unit values, is shared by every test.
 * Tables and rows persist between tests, so each test uses its own item codes.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.base.util.Encrypt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The grid saves, each registered under a test name and running the definition of that name.
 */
public class GridSaveActionsTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(true);
        // gen_doc's identity id preserves the order in which pieces were stored, which the
        // direct-save test reads back with order by id.
        GenLogin.sql("create table gen_doc (id int identity primary key, body nvarchar(4000))",
                "create table gen_bill (bill_no varchar(20) primary key, memo nvarchar(50), emp varchar(20))",
                "create table gen_bill_detail (bill_no varchar(20), memo nvarchar(50), item varchar(20), amount decimal(10,2),"
                + " master_no varchar(20), emp varchar(20))",
                "create table gen_user (code varchar(20) primary key, password varchar(64))",
                "insert into gen_item(code, name, comp, copy) values ('G2a', 'Apple', 'C1', '001'), ('G2b', 'Pear', 'C1', '001'), ('G2h', 'Apple', 'C1', '001')");
    }

    @Test
    public void directActionBindsTheWholeXmlAndSplitsLongOnes() throws Exception {
        String small = "<root><record><code>G2s</code></record></root>";
        StringBuilder big = new StringBuilder("<root>");
        // 300 short records make the body long enough to be split while every piece can still hold
        // whole records.
        for (int i = 0; i < 300; i++) {
            big.append("<record><code>G2big").append(i).append("</code></record>");
        }
        big.append("</root>");

        Response r1 = client.post("/genDirectSave.viewhigh", "text/xml", small);
        Response r2 = client.post("/genDirectSave.viewhigh", "text/xml", big.toString());

        assertTrue(r1.body, r1.body.contains("<msg>操作成功</msg>"));
        assertTrue(r2.body, r2.body.contains("<msg>操作成功</msg>"));
        List<String> docs = GenLogin.rows("select body from gen_doc order by id");
        // The small body is stored unchanged as the first document.
        assertEquals(small, docs.get(0));
        // the long request went in pieces of whole records, the later ones flagged <continue>
        assertTrue(docs.size() > 2);
        // The first piece starts at record 0 and ends with </root>, so each piece is a well-formed
        // document on its own.
        assertTrue(docs.get(1), docs.get(1).startsWith("<root><record><code>G2big0</code></record>") && docs.get(1).endsWith("</record></root>"));
        assertTrue(docs.get(2), docs.get(2).startsWith("<root><continue>true</continue><record>"));
        // Counting <record> across every piece after the first shows that no record was lost or
        // repeated by the split: the total must be exactly 300.
        int records = 0;
        for (String d : docs.subList(1, docs.size())) {
            records += d.split("<record>").length - 1;
        }
        assertEquals(300, records);

        // a single record longer than a piece is kept whole, not cut into garbage pieces
        StringBuilder longOne = new StringBuilder("<root><record><code>G2long</code><name>");
        // A name of 3900 characters makes a single record longer than one piece.
        for (int i = 0; i < 3900; i++) {
            longOne.append('a');
        }
        longOne.append("</name></record></root>");
        Response r3 = client.post("/genDirectSave.viewhigh", "text/xml", longOne.toString());
        assertTrue(r3.body, r3.body.contains("<msg>操作成功</msg>"));
        List<String> after = GenLogin.rows("select body from gen_doc order by id");
        // The long body is stored whole as exactly one new document, right after the earlier ones.
        assertEquals(longOne.toString(), after.get(docs.size()));
        assertEquals(docs.size() + 1, after.size());
    }

    @Test
    public void directWithResultAnswersTheRows() throws Exception {
        // Each posted code is answered with its row, and emp is filled in from the session.
        Response r = client.post("/genDirectResult.viewhigh", "text/xml",
                "<root><record><code>G2a</code></record><record><code>G2b</code></record></root>");

        assertTrue(r.body, r.body.contains("<tbody><tr><td>G2a</td><td>Apple</td><td>gen01</td></tr>"
                + "<tr><td>G2b</td><td>Pear</td><td>gen01</td></tr></tbody>"));
    }

    @Test
    public void bigDataActionRunsEveryRecordInOneCommit() throws Exception {
        // G2d's empty name is stored so that it reads back empty, and both records get emp from
        // the session.
        Response r = client.post("/genBigSave.viewhigh", "text/xml",
                "<root><record><code>G2c</code><name>Fig</name></record><record><code>G2d</code><name></name></record></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(Arrays.asList("G2c|Fig|gen01", "G2d||gen01"),
                GenLogin.rows("select code, name, emp from gen_item where code in ('G2c', 'G2d') order by code"));

        // a failing record rolls back the records before it
        Response dup = client.post("/genBigSave.viewhigh", "text/xml",
                "<root><record><code>G2e</code><name>Kiwi</name></record><record><code>G2c</code><name>Fig</name></record></root>");
        assertTrue(dup.body, dup.body.contains("<error>"));
        assertEquals(0, GenLogin.rows("select code from gen_item where code = 'G2e'").size());

        // An empty root carries no records and gets its own error instead of success.
        Response none = client.post("/genBigSave.viewhigh", "text/xml", "<root></root>");
        assertTrue(none.body, none.body.contains("<error>没有需要修改的数据</error>"));
    }

    @Test
    public void bigDataAction4BatchesRecordsWithTheSessionValues() throws Exception {
        // Both records get emp, comp, copy and yr from the session, none of which are in the
        // posted XML.
        Response r = client.post("/genBig4Save.viewhigh", "text/xml",
                "<root><record><code>G2f</code><name>Lime</name></record><record><code>G2g</code><name>Date</name></record></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(Arrays.asList("G2f|Lime|gen01|C1|001|2026", "G2g|Date|gen01|C1|001|2026"),
                GenLogin.rows("select code, name, emp, comp, copy, yr from gen_item where code in ('G2f', 'G2g') order by code"));
    }

    @Test
    public void cbcsDictActionRunsTheDefinition() throws Exception {
        // The fields sit directly under root, not inside record elements.
        Response r = client.post("/genDictSave.viewhigh", "text/xml", "<root><name>Green apple</name><code>G2h</code></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(Arrays.asList("Green apple"), GenLogin.rows("select name from gen_item where code = 'G2h'"));
    }

    @Test
    public void mdActionSavesMasterAndDetailsTogether() throws Exception {
        // Master fields come from the root's attributes, and each tr is one detail row whose td
        // cells are taken in column order, item then amount.
        Response r = client.post("/genBillSave.viewhigh", "text/xml",
                "<root bill_no=\"B1\" memo=\"first\"><tr><td>G2a</td><td>1.50</td></tr><tr><td>G2b</td><td>2</td></tr></root>");

        // The answer echoes the master's key fields inside mdctn_main_pk.
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg><mdctn_main_pk><bill_no>B1</bill_no><emp>gen01</emp></mdctn_main_pk>"));
        assertEquals(Arrays.asList("B1|first|gen01"), GenLogin.rows("select bill_no, memo, emp from gen_bill"));
        // each detail row: the root's attributes, its cells, the master's answer
        assertEquals(Arrays.asList("B1|first|G2a|1.50|B1|gen01", "B1|first|G2b|2.00|B1|gen01"),
                GenLogin.rows("select bill_no, memo, item, amount, master_no, emp from gen_bill_detail order by item"));

        // a failing detail keeps the master out too
        Response bad = client.post("/genBillSave.viewhigh", "text/xml",
                "<root bill_no=\"B2\" memo=\"second\"><tr><td>G2a</td><td>abc</td></tr></root>");
        assertTrue(bad.body, bad.body.contains("<error>"));
        assertEquals(0, GenLogin.rows("select bill_no from gen_bill where bill_no = 'B2'").size());
    }

    @Test
    public void userActionStoresThePasswordHashed() throws Exception {
        Response r = client.post("/genUserSave.viewhigh", "text/xml", "<root><code>u1</code><password>secret</password></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // The stored password is Encrypt.Md5 of the posted one, not the plain text.
        assertEquals(Arrays.asList("u1|" + Encrypt.Md5("secret")), GenLogin.rows("select code, password from gen_user"));
    }

    @Test
    public void sqlConnActionAnswersTheConfiguredConnection() throws Exception {
        Response r = client.post("/SQLConnAction.viewhigh", "text/xml", "<root/>");

        // The answer is the configured JDBC URL, given as a one-cell row.
        assertTrue(r.body, r.body.contains("<tbody><tr><td>jdbc:sqlserver://localhost:1433;databaseName=hbos</td></tr></tbody>"));
    }

    @Test
    public void complexActionNeedsItsDefinitionAndSqlServer() throws Exception {
        // the batch is SQL Server's (sp_xml_preparedocument): here only what runs before it
        Response missing = client.post("/genComplexSave.viewhigh?subFunc=x", "text/xml", "<root/>");
        assertTrue(missing.body, missing.body.contains("<error>找不到此id：genComplexSave_x相对应的SQL</error>"));
        // With its definition present, the request gets as far as the database batch, which
        // answers with the database error.
        Response r = client.post("/genComplexSave.viewhigh", "text/xml", "<root><record><code>G2'z</code></record></root>");
        assertTrue(r.body, r.body.contains("<error>数据库错！"));
    }
}
