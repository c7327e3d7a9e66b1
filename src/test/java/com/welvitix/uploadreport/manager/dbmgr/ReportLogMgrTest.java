/*
 * Checks that ReportLogMgr.updateReportLog copies the state of each MQ reply onto the
 * REPORT_UPLOAD_LOG row whose REPORT_ID matches the reply's report id. The replies are applied in
 * list order, so a later reply for the same id wins, and rows with no reply stay unchanged. The
 * shared JdbcTemplate comes from WebAppFixture once per class, reply builds the MQ objects and
 * state reads the stored value back.
 */
package com.welvitix.uploadreport.manager.dbmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.mq.MQReturnAttribute;
import com.welvitix.base.mvc.control.WebAppFixture;

import java.util.Arrays;


import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * After the queue manager, the replies read from MQ update REPORT_UPLOAD_LOG by report id.
 */
public class ReportLogMgrTest {

    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void startProgram() throws Exception {
        jdbc = WebAppFixture.db();
    }

    private static MQReturnAttribute reply(String reportId, int state) {
        MQReturnAttribute a = new MQReturnAttribute();
        a.setStrReportId(reportId);
        a.setStrUnitCode("0000002");
        a.setNState(state);
        return a;
    }

    /**
     * max() reduces the matching rows to a single value; if no row matches, the null result cannot
     * unbox to int.
     */
    private static int state(long reportId) {
        return jdbc.queryForObject("select max(UPLOAD_STATE) from REPORT_UPLOAD_LOG where REPORT_ID = ?", Integer.class,
                reportId);
    }

    @Test
    public void repliesSetTheStateOfTheirReportLastOneWins() {
        // Each row starts at state 5, and 9103 gets no reply, so it shows that unmatched rows keep
        // their value.
        for (long id : new long[] { 9101, 9102, 9103 }) {
            jdbc.update("insert into REPORT_UPLOAD_LOG(REPORT_ID, UPLOAD_DATE, UPLOAD_MODULE_NAME, UPLOAD_STATE)"
                    + " values (?, '202406', 'upl', 5)", id);
        }

        // 9101 is sent 1 and then 0, so an expected final 0 proves the replies are applied in list
        // order.
        assertTrue(new ReportLogMgr().updateReportLog(Arrays.asList(reply("9101", 1), reply("9102", 3), reply("9101", 0))));

        assertEquals(0, state(9101));
        assertEquals(3, state(9102));
        assertEquals(5, state(9103));
    }
}
