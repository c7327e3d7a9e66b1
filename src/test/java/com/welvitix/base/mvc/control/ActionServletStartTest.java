package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.base.util.Preference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started as web.xml joins it (Spring context, ActionServlet.init on the real web
 * root, the SQL Server stand-in) answers through ActionServlet.service.
 */
public class ActionServletStartTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        WebAppFixture.start();
    }

    @Test
    public void globalActionAnswersWithoutLogin() throws Exception {
        Response r = new Client().post("/UserSessionStateAction.viewhigh", "text/xml", "<root></root>");

        assertEquals(200, r.status);
        // no dongle on the server: client-dongle mode, and a client without session and dongle is refused
        assertEquals("2", r.body.trim());
    }

    @Test
    public void menuActionWithoutSessionAnswersTimeout() throws Exception {
        Response r = new Client().get("/sysDictsUnitinfoCopyManage_insert.viewhigh");

        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<error>" + Preference.TIMEOUT_ERROR + "</error>"));
    }
}
