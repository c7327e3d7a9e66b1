/*
 * Checks which SQL batch the performance actions hand to SQLFetcher, by attaching a log4j appender
 * to the SQLFetcher logger for the length of one request and reading what it logged. Each test
 * posts a subfunction and looks for DECLARE lines and table names in the captured text. The answer
 * body is expected to be empty because the batch does not run on this database. A subfunction that
 * does not belong to an action must not reach that action's table.
 */
package com.welvitix.hbos.perf.common.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.hbos.rep.RepTestSupport;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Performance strategy and parameters (host: inline T-SQL that needs SQL Server itself): what runs
 * before the database. The subfunction picks the batch; the stand-in refuses the T-SQL and the actions answer empty, as they
 * do on any database error.
 */
public class PerfActionsTest {

    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
    }

    /** what SQLFetcher logs while the request runs (the batch it was given) */
    private static String sent(String path, String body, StringBuilder answer) throws Exception {
        // Collects each message logged while the appender is attached, one per line because of the
        // %m%n layout.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(SQLFetcher.class).addAppender(appender);
        // The appender is removed in finally so that a failed request does not leave it logging
        // into later tests.
        try {
            Response r = client.post(path, "text/xml", body);
            // A status of 200 shows that the database error was answered as an empty body, not
            // raised as a server failure.
            assertEquals(200, r.status);
            answer.append(r.body.trim());
        } finally {
            Logger.getLogger(SQLFetcher.class).removeAppender(appender);
        }
        return log.toString();
    }

    @Test
    public void subfunctionPicksTheBatch() throws Exception {
        StringBuilder answer = new StringBuilder();
        String sql = sent("/PerfParaDataAction.viewhigh",
                "<root><subfunction>initPerfParaData</subfunction><modCode>07</modCode><compCode>C01</compCode></root>", answer);
        // The DECLARE line is matched with its exact spacing, so reformatting the batch breaks
        // this check.
        assertTrue(sql, sql.contains("DECLARE @mod_code    NVARCHAR(20)"));
        assertTrue(sql, sql.contains("sys_para_data"));
        assertEquals("", answer.toString());

        // Clears the buffer so that the second answer is checked on its own.
        answer.setLength(0);
        sql = sent("/ConfirmOperaterStratagemAction.viewhigh",
                "<root><subfunction>confirmOperaterStratagem</subfunction><compCode>C01</compCode><userId>1</userId></root>", answer);
        assertTrue(sql, sql.contains("DECLARE @comp_code             NVARCHAR(20)"));
        assertTrue(sql, sql.contains("perf_stratagem_purview"));
        assertEquals("", answer.toString());
    }

    @Test
    public void anotherSubfunctionSendsNothing() throws Exception {
        StringBuilder answer = new StringBuilder();
        String sql = sent("/PerfParaDataAction.viewhigh",
                "<root><subfunction>confirmOperaterStratagem</subfunction><modCode>07</modCode><compCode>C01</compCode></root>", answer);

        // confirmOperaterStratagem sent to PerfParaDataAction must not send the sys_para_data
        // batch; other logged text does not matter here.
        assertTrue(sql, !sql.contains("sys_para_data"));
        assertEquals("", answer.toString());
    }
}
