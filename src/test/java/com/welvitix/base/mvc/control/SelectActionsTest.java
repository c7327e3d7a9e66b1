/*
 * Tests the drop-down list actions by posting XML over one shared logged-in client and comparing
 * the XML or HTML each one answers. The class setup stores three gen_item rows and one report
 * parameter row. Two of the rows are under unit C1 and one is under C2, and the parameter row's
 * SQL filters on a code pattern and on unit C1. Each test posts the pattern G3%, so only the rows
 * that pattern and the unit rule let through should appear.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drop-down lists from the dict definitions (SelectAction, SelectHTMLAction) and from the
 * report parameters in acct_def_para_data (the ForReport ones).
 */
public class SelectActionsTest {

    /**
     * Set once in the class setup and shared by every test, so all requests run in the same
     * session.
     */
    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(true);
        // The name A&B checks that the ampersand comes back escaped as &amp;, and G3c under C2 is
        // the row that must stay out of every list. The doubled quotes are SQL escapes, so the
        // stored table_sql holds comp = 'C1'.
        GenLogin.sql("insert into gen_item(code, name, comp, copy) values ('G3a', 'A&B', 'C1', '001'), ('G3b', 'Pear', 'C1', '001'),"
                        + " ('G3c', 'Other unit', 'C2', '001')",
                "insert into acct_def_para_data(para_code, table_sql) values ('genRepFruit',"
                        + " 'select code, name from gen_item where code like ? and comp = ''C1'' order by code')");
    }

    @Test
    public void selectActionRunsTheListWithTheSessionUnit() throws Exception {
        // The code element carries the like-pattern; G3% matches all three seeded codes, yet only
        // the two rows of C1 are expected back.
        Response r = client.post("/SelectAction.viewhigh?selectID=genFruit", "text/xml", "<root><code>G3%</code></root>");

        // The two spaces before "/>" are part of the expected text, so any change in how the
        // attributes are laid out fails this exact comparison.
        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><root><para code=\"G3a\" value=\"A&amp;B\" comp=\"C1\"  />"
                + "<para code=\"G3b\" value=\"Pear\" comp=\"C1\"  /></root>", r.body.trim());
    }

    @Test
    public void selectActionAnswersFixedDataAndUnknownLists() throws Exception {
        Response fixed = client.post("/SelectAction.viewhigh?selectID=genFixed", "text/xml", "<root/>");
        // genNoList has no definition; the action still answers normally, with an error element
        // that names the requested id.
        Response unknown = client.post("/SelectAction.viewhigh?selectID=genNoList", "text/xml", "<root/>");

        assertEquals("<root><para code=\"1\" value=\"Yes\"/><para code=\"0\" value=\"No\"/></root>", fixed.body.trim());
        assertTrue(unknown.body, unknown.body.contains("<error>程序错！没有此下拉列表对应的数据配置:genNoList</error>"));
    }

    @Test
    public void selectHtmlActionShowsCodesOnRequest() throws Exception {
        // selectID takes the form "id,flag". With true the code comes before the name, separated
        // by a full-width space; with false only the name is shown; with no flag at all the
        // request is an error.
        Response withCode = client.post("/SelectHTMLAction.viewhigh?selectID=genFruit,true", "text/xml", "<root><code>G3%</code></root>");
        Response noCode = client.post("/SelectHTMLAction.viewhigh?selectID=genFruit,false", "text/xml", "<root><code>G3%</code></root>");
        Response bad = client.post("/SelectHTMLAction.viewhigh?selectID=genFruit", "text/xml", "<root><code>G3%</code></root>");

        assertTrue(withCode.body, withCode.body.startsWith("2*<TABLE"));
        assertTrue(withCode.body, withCode.body.contains("noWrap value=\"G3a\"> G3a　A&amp;B</TD></TR> "));
        assertTrue(noCode.body, noCode.body.contains("noWrap value=\"G3b\"> Pear</TD></TR> "));
        assertTrue(bad.body, bad.body.contains("<error>程序错！没有此下拉列表对应的代码(code=true或false)设置:genFruit</error>"));
    }

    @Test
    public void reportListsReadTheirSqlFromTheParameterTable() throws Exception {
        // The path is spelled SelecActionForReport, as the servlet is mapped. It answers a table
        // of rows built from the SQL stored in acct_def_para_data, with the pattern bound to that
        // SQL's placeholder.
        Response xml = client.post("/SelecActionForReport.viewhigh?selectID=genRepFruit,true", "text/xml", "<root><code>G3%</code></root>");
        Response html = client.post("/SelectHTMLActionForReport.viewhigh?selectID=genRepFruit,true", "text/xml", "<root><code>G3%</code></root>");
        // The report list without a flag is refused with the same message text as the dict list.
        Response bad = client.post("/SelecActionForReport.viewhigh?selectID=genRepFruit", "text/xml", "<root/>");

        assertTrue(xml.body, xml.body.contains("<tbody><tr><td>G3a</td><td>A&amp;B</td></tr><tr><td>G3b</td><td>Pear</td></tr></tbody>"));
        assertTrue(html.body, html.body.startsWith("2*<TABLE") && html.body.contains("noWrap value=\"G3a\"> G3a　A&amp;B</TD></TR> "));
        assertTrue(bad.body, bad.body.contains("<error>程序错！没有此下拉列表对应的代码(code=true或false)设置:genRepFruit</error>"));
    }
}
