/*
 * Exercises the report workflow actions over HTTP with one logged-in client and a JdbcTemplate set
 * up once per class, plus a view rep_work_view over work_template that the flow condition and
 * forms name. FLOW is a four-node process whose task1-to-task2 line carries one where condition.
 * The tests save templates, release FLOW and check its node, incept and where rows, refuse a flow
 * without an end node, accept a flow that loops back, store a form and fill it from its view, list
 * form files and lay out flow comments. template builds the shared query string, and templateId
 * pulls the new id out of an answer.
 */
package com.welvitix.hbos.work.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.hbos.rep.RepTestSupport;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Workflow templates, their release into nodes and conditions, tasks, forms and form files. */
public class WorkflowTest {

    /**
     * Four nodes (start, task1, task2, end) joined by three lines f1, f2 and f3; the release test
     * expects counts of 4 and 3 from these.
     */
    private static final String FLOW = "<process>"
            + "<start nodeid=\"start\" name=\"开始\"><line flowid=\"f1\" to=\"task1\"/></start>"
            + "<task nodeid=\"task1\" name=\"审核\" user=\"E01\" role=\"R1\"><line flowid=\"f2\" to=\"task2\">"
            + "<where view=\"rep_work_view\" code=\"work_template_name\" name=\"名称\" expression=\"=\" right=\"请假\""
            + " lparenthes=\"(\" rparenthes=\")\" relation=\"\" value=\"等于\"/></line></task>"
            + "<task nodeid=\"task2\" name=\"批准\" user=\"E02\"><line flowid=\"f3\" to=\"end\"/></task>"
            + "<end nodeid=\"end\" name=\"结束\"/></process>";

    private static Client client;
    private static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        client = RepTestSupport.login();
        db = RepTestSupport.db();
        // The view exposes work_template rows with a text id column; forms and conditions that
        // name rep_work_view read work_template through it.
        db.execute("CREATE VIEW rep_work_view AS SELECT CAST(work_template_id AS VARCHAR(20)) AS id, work_template_name FROM work_template");
    }

    /**
     * Name and text are URL-encoded because they hold non-ASCII characters and XML markup; an
     * empty id makes the action create a new template.
     */
    private static String template(String id, String name, String text) throws Exception {
        return "work_template_id=" + id + "&work_template_name=" + URLEncoder.encode(name, "UTF-8")
                + "&work_template_type=reptest&work_template_mod_code=07&work_template_description=d&work_table_id=T1"
                + "&work_template_text=" + URLEncoder.encode(text, "UTF-8");
    }

    private static String templateId(Response r) {
        // (?s) lets .* cross line breaks, so the whole body is replaced by the digits inside
        // work_template_id; without that tag the body comes back unchanged.
        return r.body.replaceAll("(?s).*<work_template_id>(\\d+)</work_template_id>.*", "$1");
    }

    private static int count(String sql, String id) {
        // The id string is bound as an Integer, so a non-numeric id throws NumberFormatException
        // before any query runs.
        return db.queryForObject(sql, Integer.class, Integer.valueOf(id)).intValue();
    }

    @Test
    public void templatesAreSavedAndAFlowIsReleasedIntoNodesAndConditions() throws Exception {
        Response r = client.post("/work_flow_template_update.viewhigh?subFunc=update&" + template("", "请假", "<process/>"), "text/xml", "<root/>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        String a = templateId(r);
        String b = templateId(client.post("/work_flow_template_update.viewhigh?subFunc=update&" + template("", "报销", "<process/>"), "text/xml", "<root/>"));
        // Ids come from a counter: the second save gets the first id plus one.
        assertEquals(Integer.parseInt(a) + 1, Integer.parseInt(b));

        r = client.get("/work_flow_loadDict.viewhigh?subFunc=repWorkDict&code=reptest");
        // The dictionary lists templates of type reptest as para entries, with two spaces before
        // the closing />.
        assertTrue(r.body, r.body.contains("<para code=\"" + a + "\" value=\"请假\"  />"));
        assertTrue(r.body, r.body.contains("<para code=\"" + b + "\" value=\"报销\"  />"));

        // Releasing under the saved id a stores FLOW as the template text and splits it into
        // nodes, lines and conditions.
        r = client.post("/repWorkFlow.viewhigh?subFunc=releas&" + template(a, "请假", FLOW), "text/xml", "<root/>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        // The stored text comes back unchanged apart from surrounding whitespace.
        assertEquals(FLOW, client.get("/repWorkFlowGet.viewhigh?work_template_id=" + a).body.trim());
        assertEquals(4, count("SELECT COUNT(*) FROM work_template_node WHERE work_template_id = ?", a));
        assertEquals(3, count("SELECT COUNT(*) FROM work_template_incept WHERE work_template_id = ?", a));
        // Only line f2 has a where element; its expression and right attributes land in the
        // expression and right_value columns.
        assertEquals(1, count("SELECT COUNT(*) FROM work_template_where WHERE work_template_id = ? AND flow_id = 'f2'"
                + " AND expression = '=' AND right_value = '请假'", a));

        r = client.get("/repWorkTask.viewhigh?example_id=" + a + "&task_id=t&task_flag=1");
        // For task_flag 1 the listing starts with the start node and task1, one table row of node
        // id and name each.
        assertTrue(r.body, r.body.contains("<tbody><tr><td>start</td><td>开始</td></tr><tr><td>task1</td><td>审核</td></tr>"));
    }

    @Test
    public void aFlowWithoutEndIsRefusedWithTheProgramsMessage() throws Exception {
        // Dropping the end element leaves line f3 pointing at a node that does not exist.
        String flow = FLOW.replace("<end nodeid=\"end\" name=\"结束\"/>", "");
        Response r = client.post("/repWorkFlow.viewhigh?subFunc=releas&" + template("", "坏", flow), "text/xml", "<root/>");

        assertTrue(r.body, r.body.contains("<error>流程图没有结束节点</error>"));
        // The refused flow leaves no work_template row under its name.
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM work_template WHERE work_template_name = '坏'", Integer.class).intValue());
    }

    @Test
    public void aFlowThatGoesBackToAnEarlierTaskIsReleased() throws Exception {
        // f4 leads from task2 back to task1, so the flow has a cycle; release still succeeds.
        String flow = FLOW.replace("<line flowid=\"f3\" to=\"end\"/>", "<line flowid=\"f3\" to=\"end\"/><line flowid=\"f4\" to=\"task1\"/>");
        Response r = client.post("/repWorkFlow.viewhigh?subFunc=releas&" + template("", "退回", flow), "text/xml", "<root/>");

        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
    }

    @Test
    public void formsAreStoredFilledFromTheirViewsAndFormFilesListed() throws Exception {
        // Ids 901 and 902 are fixed so that the example request can ask for them; their names are
        // what the filled form shows.
        db.update("INSERT INTO work_template (work_template_id, work_template_name) VALUES (901, 'form a'), (902, 'form b')");
        // Elements tie to data by id: the span names a column, the table names the view, and its
        // cell names a column of that view.
        String form = "<span id=\"work_template_name\">x</span><table id=\"rep_work_view\"><tr><td id=\"work_template_name\">n</td></tr></table>";
        Response r = client.post("/repWorkForm.viewhigh?subFunc=update", "text/xml",
                "<root><work_table_id>T1</work_table_id><work_table_text>" + form + "</work_table_text></root>");
        assertTrue(r.body, r.body.contains("<msg>操作成功</msg>"));
        assertEquals(form, client.post("/repWorkFormGet.viewhigh", "text/xml", "<root><work_table_id>T1</work_table_id></root>").body.trim());

        r = client.post("/repWorkExample.viewhigh?subFunc=selectByExample", "text/xml",
                "<root><work_table_id>T1</work_table_id><id>901</id><id>902</id></root>");
        assertTrue(r.body, r.body.contains("<span id=\"work_template_name\">form a</span>"));
        // The table row repeats once for each requested id, in order, with the cell styled blue.
        assertTrue(r.body, r.body.contains("<tr><td style=\"color:blue;\">form a</td></tr><tr><td style=\"color:blue;\">form b</td></tr>"));

        r = client.post("/repWorkView.viewhigh?subFunc=selectByView", "text/xml", "<root><id>901</id></root>");
        // For a view request the answer is SQL text that starts with select and a line break.
        assertTrue(r.body, r.body.startsWith("select\n"));

        String dir = "hbos/work/form/kindeditor/pj.plugins/表单模板/T1/";
        RepTestSupport.write(dir + "a.html", "<p>A</p>");
        RepTestSupport.write(dir + "b.htm", "<p>B</p>");
        RepTestSupport.write(dir + "c.txt", "C");
        r = client.post("/FormTemplateAction.viewhigh?subFunc=file", "text/xml", "<root><table_code>T1</table_code></root>");
        assertTrue(r.body, r.body.contains("<tr><td>a.html</td></tr>") && r.body.contains("<tr><td>b.htm</td></tr>"));
        // Only .html and .htm files are listed; c.txt is left out.
        assertTrue(r.body, !r.body.contains("c.txt"));
        // Without subFunc the action answers the named file's content.
        r = client.post("/FormTemplateAction.viewhigh", "text/xml", "<root><table_code>T1</table_code><file_name>a.html</file_name></root>");
        assertEquals("<p>A</p>", r.body.trim());
    }

    @Test
    public void commentsOfAFlowAreLaidOut() throws Exception {
        // The answer is HTML: numbered remarks with date and text, and a count of handler opinions
        // followed by name, number and date.
        Response r = client.post("/repWorkContent.viewhigh", "text/xml", "<root><example_id>x</example_id></root>");

        assertTrue(r.body, r.body.contains("【增加附言】"));
        assertTrue(r.body, r.body.contains("1#&nbsp;&nbsp;2024-04-30</font></span></td></tr><tr><td><br/>请批<br/>"));
        assertTrue(r.body, r.body.contains("处理人意见（共1条）"));
        assertTrue(r.body, r.body.contains("<font color='blue'>E02</font>&nbsp;&nbsp;<b>1</b>&nbsp;&nbsp;2024-05-02"));
        assertTrue(r.body, r.body.contains("1#&nbsp;&nbsp;E03&nbsp;&nbsp;2024-05-03</font></span></td></tr><tr><td><br/>补充<br/>"));
    }
}
