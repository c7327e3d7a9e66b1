/*
 * Runs framework operates registered as actions under their definition names genCsv, genFormula
 * and genFormulaJob, for a user given those names as permissions. seed logs in once and inserts G8
 * rows for the CSV output and F8 rows for the formulas. The formula test runs two saves and then
 * the job in order, so the job sees the last saved name. A second login holding only genCsv checks
 * the refusal.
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
 * The operates of the core framework registered as actions (CSVDataAction, FormulaAction,
 * FormulaJobAction) run the definition of their name for a user holding that permission.
 */
public class OperateActionsTest {

    private static Client client;

    @BeforeClass
    public static void seed() throws Exception {
        // The extra arguments are the operate names this user may run.
        client = GenLogin.login(false, "genFormula", "genFormulaJob", "genCsv");
        // G8a's name contains a comma and double quotes to exercise CSV quoting.
        GenLogin.sql("insert into gen_item(code, name) values ('G8a', 'A, \"B\"'), ('G8b', 'Pear'), ('F8a', 'Fig'), ('F8b', 'Pear')");
    }

    @Test
    public void csvDataActionWritesTheRowsAsCsv() throws Exception {
        Response r = client.post("/genCsv.viewhigh", "text/xml", "<root><code>G8%</code></root>");

        assertTrue(r.contentType, r.contentType.startsWith("text/csv"));
        // Header first, CRLF after every row; A, "B" becomes "A, ""B""", quoted for the comma with
        // its inner quotes doubled.
        assertEquals("code,name\r\nG8a,\"A, \"\"B\"\"\"\r\nG8b,Pear\r\n", r.body);
    }

    @Test
    public void formulaActionsRunTheirDefinitionAndKeepWhatItChanged() throws Exception {
        // Both saves target F8b; only the later name should remain.
        Response first = client.post("/genFormula.viewhigh", "text/xml", "<root><name>Plum</name><code>F8b</code></root>");
        Response second = client.post("/genFormula.viewhigh", "text/xml", "<root><name>Kiwi</name><code>F8b</code></root>");
        Response job = client.post("/genFormulaJob.viewhigh", "text/xml", "<root><code>F8%</code></root>");

        // A successful formula run answers an empty error and empty data.
        assertEquals("<?xml version='1.0' encoding='GBK'?><root><error/><data></data></root>", first.body);
        assertEquals(first.body, second.body);
        // The table keeps Kiwi, the value of the second run.
        assertEquals(Arrays.asList("Kiwi"), GenLogin.rows("select name from gen_item where code = 'F8b'"));
        // The job lists the F8% rows in code order, showing F8b's saved name Kiwi.
        assertEquals("<?xml version='1.0' encoding='GBK'?><root><error/><data><r><c>F8a</c><c>Fig</c></r>"
                + "<r><c>F8b</c><c>Kiwi</c></r></data></root>", job.body);
    }

    @Test
    public void anOperateWithoutThePermissionIsRefused() throws Exception {
        // This login holds only genCsv, so genFormulaJob is not among its permissions.
        Client other = GenLogin.login(false, "genCsv");
        Response r = other.post("/genFormulaJob.viewhigh", "text/xml", "<root><code>G8%</code></root>");

        assertTrue(r.body, r.body.contains("<error>此用户没有此权限</error>"));
    }
}
