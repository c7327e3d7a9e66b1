/*
 * Posts to .vb URLs and checks the XML answer and the table rows. seed logs in once through
 * GenLogin and inserts four gen_item rows: G5va and G5vb for the definition query, G5d1 and G5d2
 * for the sent update, so each test touches only its own codes.
 */
package com.welvitix.base.mvc.vb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A ".vb" request runs the definition of its name (columns as tags) or, as "do", the
 * statement it sends; only for a logged-in user.
 */
public class VBActionServletTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(false);
        GenLogin.sql("insert into gen_item(code, name) values ('G5va', 'Apple'), ('G5vb', 'Pear'), ('G5d1', 'Fig'), ('G5d2', 'Lime')");
    }

    @Test
    public void definitionRowsComeBackWithColumnTags() throws Exception {
        // The pattern G5v% matches only the two seeded rows; the emp column carries gen01, the
        // logged-in user, in each row.
        Response r = client.post("/genVbItems.vb", "text/xml", "<root><code>G5v%</code></root>");

        assertTrue(r.body, r.body.contains("<tbody><tr><code>G5va</code><name>Apple</name><emp>gen01</emp></tr>"
                + "<tr><code>G5vb</code><name>Pear</name><emp>gen01</emp></tr></tbody>"));
    }

    @Test
    public void doRunsTheSentStatement() throws Exception {
        // The body is the SQL text itself, sent as plain text rather than XML.
        Response r = client.post("/do.vb", "text/plain", "update gen_item set name = 'Green' where code like 'G5d%'");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(Arrays.asList("Green", "Green"), GenLogin.rows("select name from gen_item where code like 'G5d%'"));
    }

    @Test
    public void withoutLoginTheRequestIsRefused() throws Exception {
        // A new client with no login in its session, sending the same request that works for the
        // logged-in client.
        Response r = new Client().post("/genVbItems.vb", "text/xml", "<root><code>G5v%</code></root>");

        assertTrue(r.body, r.body.contains("<error>登陆失效，请重新登陆</error>"));
    }
}
