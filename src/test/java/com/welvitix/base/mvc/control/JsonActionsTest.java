/*
 * Sends several lists and queries in one request and reads each answer by its id. HbosJsonAction
 * and JsonDataAction take a form field and answer a JSON array in request order. JhtcDataAction
 * takes XML and answers escaped item or error elements, forwarding its action entries as requests.
 * seed logs in once and inserts three G4 items, so every list has 3 rows and page 2 of 2 rows
 * holds the third. Each action also returns an error entry for an unknown name.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page's lists and queries in one request, answered as JSON (HbosJsonAction, JsonDataAction)
 * or as XML items (JhtcDataAction, whose actions are forwarded requests).
 */
public class JsonActionsTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        // Shared by all three tests.
        client = GenLogin.login(true);
        // The three rows G4a, G4b and G4c give 3 as the total and G4c as the only row of page 2.
        GenLogin.sql("insert into gen_item(code, name, comp, copy) values ('G4a', 'Apple', 'C1', '001'), ('G4b', 'Pear', 'C1', '001'),"
                        + " ('G4c', 'Plum', 'C1', '001')");
    }

    /**
     * Sends one form field; only the value is URL-encoded, so names must already be safe.
     */
    private static Response form(String path, String name, String value) throws Exception {
        return client.post(path, "application/x-www-form-urlencoded", name + "=" + URLEncoder.encode(value, "UTF-8"));
    }

    @Test
    public void hbosJsonActionAnswersListsAndPagedQueries() throws Exception {
        // code:'true' on the list asks for code and name in the label. The paged query passes its
        // parameter as a flat array. genNoSql has no definition.
        Response r = form("/HbosJsonAction.viewhigh", "data", "[{id:'l',type:'dict',name:'genFruit',code:'true',data:['G4%']},"
                + "{id:'q',type:'sql',name:'genItems',code:'false',data:['G4%'],pageInfo:{pageIndex:'2',rowsPerPage:'2'}},"
                + "{id:'n',type:'sql',name:'genNoSql',data:[]}]");

        JSONArray a = new JSONArray(r.body);
        assertEquals("[[\"G4a\",\"G4a　Apple\"],[\"G4b\",\"G4b　Pear\"],[\"G4c\",\"G4c　Plum\"]]", a.getJSONObject(0).getJSONArray("data").toString());
        // page 2 of 2 rows: the third row only
        assertEquals("[[\"G4c\",\"G4c\",\"Plum\"]]", a.getJSONObject(1).getJSONArray("data").toString());
        assertEquals(3, new JSONObject(a.getJSONObject(1).getString("pageInfo")).getInt("totalRowNum"));
        // The unknown query gives an error entry in its place instead of failing the whole
        // request.
        assertEquals("程序错！没有找到SQL:genNoSql", a.getJSONObject(2).getString("error"));
    }

    @Test
    public void jsonDataActionAnswersListsAndPagedQueries() throws Exception {
        // The array is wrapped as a string under data in a json object, and the query parameters
        // are nested one level deeper ([['G4%']]).
        Response r = form("/JsonDataAction.viewhigh", "json", "{data:\"[{id:'l',type:'dict',name:'genFruit',code:'false',data:['G4%']},"
                + "{id:'q',type:'sql',name:'genItems',code:'false',data:[['G4%']],pageInfo:{pageIndex:'2',rowsPerPage:'2'}},"
                + "{id:'n',type:'dict',name:'genNoList',data:[]}]\"}");

        JSONArray a = new JSONArray(r.body);
        // With code 'false' the label is the name alone.
        assertEquals("[[\"G4a\",\"Apple\"],[\"G4b\",\"Pear\"],[\"G4c\",\"Plum\"]]", a.getJSONObject(0).getJSONArray("data").toString());
        assertEquals("[[\"G4c\",\"G4c\",\"Plum\"]]", a.getJSONObject(1).getJSONArray("data").toString());
        assertEquals(3, a.getJSONObject(1).getJSONObject("pageInfo").getInt("totalRowNum"));
        assertEquals("程序错！没有此下拉列表对应的数据配置:genNoList", a.getJSONObject(2).getString("error"));
    }

    @Test
    public void jhtcDataActionLoadsListsQueriesAndForwardedActions() throws Exception {
        // The sql entry asks for rows 2 to 3 (_begin 2, _end 3). The action entry forwards to
        // /genItems.viewhigh. The last entry points at a WEB-INF file.
        Response r = client.post("/JhtcDataAction.viewhigh", "text/xml", "<root>"
                + "<dict id='d' name='genFruit,false'><![CDATA[<root><code>G4%</code></root>]]></dict>"
                + "<sql id='s' name='genItems' parameter='?isTurn=true'><![CDATA[<root><code>G4%</code><_begin>2</_begin><_end>3</_end></root>]]></sql>"
                + "<action id='a' name='/genItems.viewhigh' parameter=''><![CDATA[<root><code>G4a</code></root>]]></action>"
                + "<sql id='e' name='genNoSql' parameter=''><![CDATA[<root/>]]></sql>"
                + "<action id='w' name='/WEB-INF/web.xml' parameter=''><![CDATA[<root/>]]></action>"
                + "</root>");

        // Answers are XML-escaped inside item elements; the list answer starts with its row count
        // 3 and "*" before the HTML table.
        assertTrue(r.body, r.body.contains("<item id='d'>3*&lt;TABLE"));
        assertTrue(r.body, r.body.contains("noWrap value=&quot;G4b&quot;&gt; Pear&lt;/TD&gt;"));
        // total stays 3 although only rows 2 to 3 are returned.
        assertTrue(r.body, r.body.contains("&lt;total&gt;3&lt;/total&gt;"));
        // G4b is followed by G4c, the second and third rows picked by _begin and _end.
        assertTrue(r.body, r.body.contains("&lt;td&gt;G4b&lt;/td&gt;&lt;td&gt;Pear&lt;/td&gt;&lt;/tr&gt;&lt;tr&gt;&lt;pk&gt;&lt;code&gt;G4c"));
        // The forwarded action's whole XML answer, declaration included, is embedded escaped.
        assertTrue(r.body, r.body.contains("<item id='a'>&lt;?xml version='1.0' encoding='GBK'?&gt;&lt;root&gt;"));
        // The forwarded request with code G4a returns only the Apple row before the table end.
        assertTrue(r.body, r.body.contains("&lt;td&gt;G4a&lt;/td&gt;&lt;td&gt;Apple&lt;/td&gt;&lt;/tr&gt;&lt;/tbody&gt;"));
        // The query with no definition answers an error element carrying its id.
        assertTrue(r.body, r.body.contains("<error id='e'>找不到此id：genNoSql相对应的SQL</error>"));
        // A path inside WEB-INF is refused as an illegal request instead of being forwarded.
        assertTrue(r.body, r.body.contains("<error id='w'>非法请求：/WEB-INF/web.xml</error>"));
    }
}
