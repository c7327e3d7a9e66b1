/*
 * Tests the line-data servlet, which reads the user name and password from u, the definition id
 * from s and a parameter from p. The setup stores items G5a and G5b under C1 and G5c under C2. It
 * also stores user gen5 with the password column set to Encrypt.Md5 of pw5, while the request
 * sends the plain pw5.
 */
package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.base.util.Encrypt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The line-data servlet runs a definition for a user whose name and password it checks
 * against sys_user; the checked name is the definition's first parameter.
 */
public class VHLineCtnDataActionTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        client = GenLogin.login(false);
        GenLogin.sql("insert into gen_item(code, name, comp, copy) values ('G5a', 'A<B', 'C1', '001'), ('G5b', 'Pear', 'C1', '001'),"
                        + " ('G5c', 'Other', 'C2', '001')",
                "insert into sys_user(user_id, user_code, user_name, password) values (501, 'gen5', 'Gen five', '"
                        + Encrypt.Md5("pw5") + "')");
    }

    @Test
    public void checkedUserRunsTheDefinition() throws Exception {
        // u carries the name and password joined by a slash.
        Response r = client.post("/VHLineCtnDataAction", "text/xml",
                "<root><u>gen5/pw5</u><s>genLineItems</s><p>G5%</p></root>");

        // Each row starts with the checked user name, then the code and name. The < in A<B comes
        // back as &lt;, G5c is absent, and an empty error element comes first.
        assertEquals("<?xml version='1.0' encoding='GBK'?><root><error/><data><r><c>gen5</c><c>G5a</c><c>A&lt;B</c></r>"
                + "<r><c>gen5</c><c>G5b</c><c>Pear</c></r></data></root>", r.body.trim());
    }

    @Test
    public void wrongPasswordOrNoneIsRefused() throws Exception {
        Response r = client.post("/VHLineCtnDataAction", "text/xml",
                "<root><u>gen5/nope</u><s>genLineItems</s><p>G5%</p></root>");
        // An empty u gets the same message as a wrong password.
        Response none = client.post("/VHLineCtnDataAction", "text/xml",
                "<root><u></u><s>genLineItems</s><p>G5%</p></root>");

        assertTrue(r.body, r.body.contains("<error>用户名或密码不正确!</error>"));
        assertTrue(none.body, none.body.contains("<error>用户名或密码不正确!</error>"));
    }

    @Test
    public void failingStatementAnswersTheProgramsMessage() throws Exception {
        // Without p the definition cannot run, and the answer names the definition id in its
        // message.
        Response r = client.post("/VHLineCtnDataAction", "text/xml", "<root><u>gen5/pw5</u><s>genLineItems</s></root>");

        assertTrue(r.body, r.body.contains("<error>没有genLineItems操作或请求参数不正确!</error>"));
    }
}
