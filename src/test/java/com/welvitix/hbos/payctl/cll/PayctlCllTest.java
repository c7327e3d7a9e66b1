/*
 * Drives the payment-control actions over HTTP with one logged-in client and checks their XML
 * answers together with the files and payctl_bill rows they leave behind. The template test is one
 * ordered sequence under ctrl_data/C01/001: save, back up, overwrite, restore, delete, then delete
 * again, each step relying on what the step before left. The bill test inserts two bills to check
 * that their numbers are consecutive, then stores a file for the second and updates it. Both tests
 * share the client and JDBC template set up once before the class.
 */
package com.welvitix.hbos.payctl.cll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.hbos.rep.RepTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Payment-control templates under ctrl_data/ and bills through {id} and {id}_update. */
public class PayctlCllTest {

    /**
     * Appended to every query that send builds; the same unit, copy and year appear in TEMPLATE,
     * so every file path resolves under ctrl_data/C01/001.
     */
    private static final String KEYS = "comp_code=C01&copy_code=001&acct_year=2024";
    private static final String TEMPLATE = "<root><comp_code>C01</comp_code><copy_code>001</copy_code>"
            + "<acct_year>2024</acct_year><report_code>P1</report_code></root>";

    private static Client client;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
        db = RepTestSupport.db();
    }

    /**
     * Posts the body as UTF-8 bytes with an octet-stream type, which the save actions store as
     * file content; for example send("PayctlCllDefSaveAction", "report_code=P1", ..) goes to
     * /PayctlCllDefSaveAction.viewhigh?comp_code=C01&copy_code=001&acct_year=2024&report_code=P1.
     */
    private static Response send(String name, String query, String body) throws Exception {
        return client.send("POST", "/" + name + ".viewhigh?" + KEYS + "&" + query, "application/octet-stream",
                body.getBytes("UTF-8"));
    }

    @Test
    public void templatesAreSavedBackedUpRestoredAndDeleted() throws Exception {
        assertTrue(send("PayctlCllDefSaveAction", "report_code=P1", "pay P1").body.contains("<msg>操作成功</msg>"));
        // is_mod=false sends the same report code to Data/ instead of Mod/, as the two reads below
        // check.
        assertTrue(send("PayctlCllDefSaveAction", "report_code=P1&is_mod=false", "data P1").body.contains("<msg>操作成功</msg>"));
        assertEquals("pay P1", RepTestSupport.read("ctrl_data/C01/001/Mod/P1.cll"));
        assertEquals("data P1", RepTestSupport.read("ctrl_data/C01/001/Data/P1.cll"));

        Response r = client.post("/repPayctlBackup.viewhigh", "text/xml", TEMPLATE);
        // Either answer shape passes, as long as it reports zero for P1 at this point.
        assertTrue(r.body, r.body.contains("<bills>0</bills>") || r.body.contains("<td>0</td>"));
        assertEquals("pay P1", RepTestSupport.read("ctrl_data/C01/001/ModBak/P1.cll"));

        // Overwriting after the backup gives the restore something to undo; without it the check
        // at 90 would pass even if nothing were restored.
        RepTestSupport.write("ctrl_data/C01/001/Mod/P1.cll", "changed");
        r = client.post("/PayctlCllDefResumeAction.viewhigh", "text/xml", TEMPLATE);
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("pay P1", RepTestSupport.read("ctrl_data/C01/001/Mod/P1.cll"));

        // A bill row is seeded so the delete can be seen removing database rows as well as the
        // template file.
        db.update("INSERT INTO payctl_bill (comp_code, copy_code, acct_year, report_code) VALUES ('C01', '001', '2024', 'P1')");
        r = client.post("/repPayctlDelete.viewhigh", "text/xml", TEMPLATE);
        assertTrue(r.body, r.body.contains("<msg>操作成功!</msg>"));
        assertFalse(RepTestSupport.file("ctrl_data/C01/001/Mod/P1.cll").exists());
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM payctl_bill WHERE report_code = 'P1'", Integer.class).intValue());

        // With the file already gone, the delete still answers a message, but one with extra text
        // after the exclamation mark.
        r = client.post("/repPayctlDelete.viewhigh", "text/xml", TEMPLATE);
        assertTrue(r.body, r.body.contains("<msg>操作成功!但文件不存在!</msg>"));
    }

    @Test
    public void billsAreStoredUnderTheirNumberAndUpdated() throws Exception {
        String bill = "func=data&report_code=P2&pay_billcode=B1&oper_code=E01&emp_code=E02&dept_code=D1&bill_sum=2&oper_date=2024-05-01";
        Response first = client.post("/repPayctlBill.viewhigh?" + KEYS + "&" + bill + "&action=insert", "text/xml", "<root><a>1</a></root>");
        Response second = client.post("/repPayctlBill.viewhigh?" + KEYS + "&" + bill + "&action=insert", "text/xml", "<root><a>2</a></root>");
        // The regex keeps only the number in the single tbody cell; if it does not match,
        // replaceAll returns the whole body and parseInt below throws.
        String id1 = first.body.replaceAll("(?s).*<tbody><tr><td>(\\d+)</td></tr></tbody>.*", "$1");
        String id2 = second.body.replaceAll("(?s).*<tbody><tr><td>(\\d+)</td></tr></tbody>.*", "$1");
        assertTrue(first.body, first.body.contains("<msg>操作成功</msg>"));
        // Two inserts in a row must get consecutive numbers, for example 7 then 8.
        assertEquals(Integer.parseInt(id1) + 1, Integer.parseInt(id2));

        // With pay_id and raw bytes, the action stores the body as a file named after the bill
        // number, under a lower-case data/ folder.
        Response r = send("repPayctlBill", "pay_id=" + id2, "bill file");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals("bill file", RepTestSupport.read("ctrl_data/C01/001/data/" + id2 + ".cll"));

        // Without action=insert but with pay_id, the request updates bill id2: bill_sum goes from
        // 2 to 5, while bill id1 must keep 2.
        r = client.post("/repPayctlBill.viewhigh?" + KEYS + "&" + bill.replace("bill_sum=2", "bill_sum=5") + "&pay_id=" + id2,
                "text/xml", "<root><a>3</a></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(5, db.queryForObject("SELECT bill_sum FROM payctl_bill WHERE pay_id = ?", Integer.class,
                Integer.valueOf(id2)).intValue());
        assertEquals(2, db.queryForObject("SELECT bill_sum FROM payctl_bill WHERE pay_id = ?", Integer.class,
                Integer.valueOf(id1)).intValue());
    }
}
