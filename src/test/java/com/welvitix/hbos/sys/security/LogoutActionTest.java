package com.welvitix.hbos.sys.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.util.Preference;
import com.welvitix.hbos.sys.SysTestSession;

import org.junit.Test;

/** LogoutAction ends the session that login made; the session-state check refuses a client the licence does not know. */
public class LogoutActionTest {

    @Test
    public void logoutEndsTheSession() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        assertTrue(c.post("/sysLog.viewhigh", "text/xml", "<root></root>").body.contains("<error>无此功能</error>"));

        String out = c.post("/LogoutAction.viewhigh", "text/xml", "<root></root>").body;
        assertEquals("<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>", out.trim());

        String after = c.post("/sysLog.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(after, after.contains("<error>" + Preference.TIMEOUT_ERROR + "</error>"));
        // the session check of the logged-out client: the licence does not know its md5
        assertEquals("2", c.post("/UserSessionStateAction.viewhigh", "text/xml", "<root><md5>x</md5></root>").body.trim());
    }
}
