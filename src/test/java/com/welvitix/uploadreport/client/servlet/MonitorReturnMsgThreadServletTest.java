/*
 * Starts the shared web fixture once, then checks that a first GET to the servlet leaves a live
 * thread named MonitorZipFileThread. The second test checks that ReturnMsgManager reports -1 when
 * no queue manager answers. monitorRunning scans every thread the JVM currently knows, by name.
 */
package com.welvitix.uploadreport.client.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.uploadreport.manager.mq.ReturnMsgManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reply monitor starts when its servlet (web.xml, no load-on-startup) is first requested; the
 * queue manager named in saClient.properties does not run here.
 */
public class MonitorReturnMsgThreadServletTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        WebAppFixture.start();
    }

    /**
     * Matches by name only, so any live thread with that name counts, whoever started it.
     */
    private static boolean monitorRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("MonitorZipFileThread".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstRequestStartsTheReplyMonitor() throws Exception {
        new Client().get("/MonitorReturnMsgThreadServlet");

        assertTrue(monitorRunning());
    }

    @Test
    public void noQueueManagerIsAReadError() {
        // -1 is the read result; no exception reaches the test.
        assertEquals(-1, new ReturnMsgManager().doReturnMsgAction());
    }
}
