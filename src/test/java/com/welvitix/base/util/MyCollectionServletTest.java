/*
 * Adds and deletes "my collection" links by posting forms to /MyCollection as the GenLogin user
 * and reading the mycollection table. The first test checks that a repeated fullName is refused,
 * that company, copy and user come from the session rather than the form, and that only the owner
 * can delete a link. The second drives MyCollectionViewerTag directly with mock page contexts
 * holding a list in the request.
 */
package com.welvitix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * "my collection" links of the logged-in user added and deleted through MyCollectionServlet, and the tag that
 * shows the list the servlet puts in the request.
 */
public class MyCollectionServletTest {

    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        client = GenLogin.login(false);
    }

    /**
     * The form sends comp_code C9, cp 009 and userid other; the stored row shows C1, 001 and
     * gen01, so those form values are not stored.
     */
    private static Response add(String fullName, String name, String spanid) throws Exception {
        return client.post("/MyCollection", "application/x-www-form-urlencoded", "action=insert&fullName="
                + URLEncoder.encode(fullName, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&spanid=" + spanid
                + "&url=a.html&comp_code=C9&cp=009&userid=other&modulename=acct");
    }

    @Test
    public void linksAreAddedOnceAndDeleted() throws Exception {
        Response first = add("acct/vouch", "Vouchers", "s1");
        Response second = add("acct/book", "Books", "s2");
        // Same fullName as the first add, so it is refused and no third row is written.
        Response again = add("acct/vouch", "Vouchers", "s1");

        assertEquals("添加成功!", first.body);
        assertEquals("添加成功!", second.body);
        assertEquals("此功能已经被添加到收藏夹了!", again.body);
        List<String> rows = GenLogin.rows("select id, fullname, name, url, imagename, comp_code, copy_code, spanid, userid, modulename"
                + " from mycollection order by id");
        assertEquals(2, rows.size());
        // rows joins each row's columns with '|'; imagename home.gif is stored though the form
        // sends none.
        assertTrue(rows.get(0), rows.get(0).endsWith("|acct/vouch|Vouchers|a.html|home.gif|C1|001|s1|gen01|acct"));

        // The first column of the joined row is the id.
        String id = rows.get(0).split("\\|")[0];
        Client other = WebAppFixture.login("gen02", false, "C1", "001", "2026");
        // The other user's delete of the same id leaves both rows in place.
        other.get("/MyCollection?action=delone&id=" + id);
        assertEquals(2, GenLogin.rows("select fullname from mycollection").size());
        Response del = client.get("/MyCollection?action=delone&id=" + id);
        // A successful delete answers with a redirect.
        assertEquals(302, del.status);
        assertEquals(Arrays.asList("acct/book"), GenLogin.rows("select fullname from mycollection"));
    }

    @Test
    public void tagShowsTheListThreeToARow() throws Exception {
        // Four entries; the first name holds '&' to check that names are HTML-escaped.
        List<Map> list = new ArrayList<Map>();
        for (int i = 1; i <= 4; i++) {
            Map m = new HashMap();
            m.put("id", Integer.valueOf(i));
            m.put("name", i == 1 ? "A&B" : "N" + i);
            m.put("imagename", "home.gif");
            m.put("spanid", "s" + i);
            list.add(m);
        }
        MockServletContext sc = new MockServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest(sc);
        request.setContextPath("/hbos");
        request.setAttribute("list", list);
        MockPageContext page = new MockPageContext(sc, request);
        MyCollectionViewerTag tag = new MyCollectionViewerTag();
        tag.setPageContext(page);

        tag.doStartTag();

        String html = page.getContentAsString();
        assertTrue(html, html.startsWith("<table id='mytable'"));
        // Counts row openings: four entries at three to a row give two rows.
        assertEquals(html, 2, html.split("<tr>").length - 1);
        // The image path is the context path, then hbos/acct/acct/mycollection/images/, then
        // imagename.
        assertTrue(html, html.contains("src='/hbos/hbos/acct/acct/mycollection/images/home.gif'"));
        assertTrue(html, html.contains(">A&amp;B</a>"));
        // The delete call carries the context path, the entry's id and its name.
        assertTrue(html, html.contains("createDel(this,'/hbos/MyCollection?action=delone&id=2','N2')"));

        MockHttpServletResponse gbk = new MockHttpServletResponse();
        gbk.setCharacterEncoding("GBK");
        MockPageContext empty = new MockPageContext(sc, new MockHttpServletRequest(sc), gbk);
        empty.getRequest().setAttribute("list", new ArrayList());
        // The same tag instance is reused with a new page context whose list is empty and whose
        // response is GBK.
        tag.setPageContext(empty);
        tag.doStartTag();
        assertTrue(empty.getContentAsString(), empty.getContentAsString().contains("目前没有任何功能在收藏夹中"));
    }
}
