/*
 * Drives the generic definition action over HTTP with one logged-in client and three seeded G1
 * items. The tests check the row XML with its keys, paging, head definitions, session-filled
 * columns on insert, and the answer to an unknown id. Most checks use contains, so only the
 * fragment shown is fixed. Inserts persist across tests, which is why the codes use the distinct
 * prefixes G1 and H1.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A SQL definition named by the request, run by BaseAction through BaseVO, BaseRO and SQLFetcher.
 */
public class BaseActionTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(true);
        GenLogin.sql("insert into gen_item(code, name) values ('G1a', 'Apple'), ('G1b', 'Pear'), ('G1c', 'Plum')");
    }

    @Test
    public void namedDefinitionAnswersRowsWithKeys() throws Exception {
        Response r = client.post("/genItems.viewhigh", "text/xml", "<root><code>G1%</code></root>");

        assertTrue(r.body, r.body.contains("<tbody><tr><pk><code>G1a</code></pk><td>G1a</td><td>Apple</td></tr>"
                + "<tr><pk><code>G1b</code></pk><td>G1b</td><td>Pear</td></tr>"
                + "<tr><pk><code>G1c</code></pk><td>G1c</td><td>Plum</td></tr></tbody>"));
    }

    @Test
    public void pagingAnswersTheWindowAndTheTotal() throws Exception {
        // isTurn is sent as the literal ture. _begin 2 and _end 3 select rows two to three of the
        // three matches, so the window is Pear and Plum while total still counts all 3.
        Response r = client.post("/genItems.viewhigh?isTurn=ture", "text/xml",
                "<root><code>G1%</code><_begin>2</_begin><_end>3</_end></root>");

        assertTrue(r.body, r.body.contains("<total>3</total>"));
        assertTrue(r.body, r.body.contains("<tbody><tr><pk><code>G1b</code></pk><td>G1b</td><td>Pear</td></tr>"
                + "<tr><pk><code>G1c</code></pk><td>G1c</td><td>Plum</td></tr></tbody>"));
    }

    @Test
    public void activeHeadsRunTheHeadDefinitions() throws Exception {
        // _ActiveHeads 1 asks for the head definition genItems_head_1, which is answered inside
        // activeHead alongside the normal rows.
        Response r = client.post("/genItems.viewhigh", "text/xml",
                "<root><code>G1%</code><_ActiveHeads>1</_ActiveHeads></root>");

        assertTrue(r.body, r.body.contains("<activeHead><genItems_head_1><th>Code</th><th>Name</th></genItems_head_1></activeHead>"));
        assertTrue(r.body, r.body.contains("<td>Plum</td>"));
    }

    @Test
    public void operUnitAndYearAttributesAppendTheSessionValues() throws Exception {
        // Only code and name are posted; emp, comp, copy and yr must come from the session set up
        // by GenLogin.login, here gen01, C1, 001 and 2026.
        Response r = client.post("/genItems.viewhigh?subFunc=add", "text/xml",
                "<root><code>H1x</code><name>Fig</name></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // rows joins each row's columns with a bar, so this is one row holding all six values.
        assertEquals(Arrays.asList("H1x|Fig|gen01|C1|001|2026"),
                GenLogin.rows("select code, name, emp, comp, copy, yr from gen_item where code = 'H1x'"));
    }

    @Test
    public void unknownDefinitionAnswersTheProgramsMessage() throws Exception {
        // No definition has this id, so the answer is the program's error text, which contains the
        // id.
        Response r = client.post("/genNoSuchList.viewhigh", "text/xml", "<root><code>x</code></root>");

        assertTrue(r.body, r.body.contains("<error>找不到此id：genNoSuchList相对应的SQL</error>"));
    }
}
