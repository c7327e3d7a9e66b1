/*
 * Checks that a table-container request runs its SQL operate only when the session's permission
 * list names it. Before each test, setUp writes an SQL definition and a stylesheet into a
 * temporary web root. It builds the controller over a data source from ProcRelationalDaoTest and
 * loads a new definition store into ActionServlet. It also prepares a POST with an XML body, the
 * operate and stylesheet parameters, and a logged-in session. The store ActionServlet held before
 * is saved first and put back after each test, because setUp replaces it for the whole process.
 * Each test only sets the permission list and calls TableCtnAction.proxyServiceOperate.
 */
package com.welvitix.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.mvc.control.ActionSession;
import com.welvitix.base.mvc.control.FormulaAction;
import com.welvitix.base.mvc.control.TableCtnAction;
import com.welvitix.base.mvc.perm.PermChecker;
import com.welvitix.base.sql.SqlDefineStore;
import com.welvitix.core.dao.impl.proc.ProcRelationalDaoTest;

import java.io.File;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class ABCServiceControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ABCServiceController abc;

    MockHttpServletRequest request;

    MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * The store ActionServlet held before setUp replaced it; restoreProgramStore hands it back so
     * other tests see their own definitions.
     */
    private SqlDefineStore programStore;

    @After
    public void restoreProgramStore() {
        ActionServlet.set_sqlDefineStore(programStore);
    }

    @Before
    public void setUp() throws Exception {
        // This has to be read before set_sqlDefineStore below overwrites it, or the original store
        // would be lost.
        programStore = ActionServlet.getSqlDefineStore();
        File root = tmp.getRoot();
        // calcX returns the bound value as a, a column named _h, and b. The first test expects
        // only the cells 7 and b, so the underscore column is not among the rendered cells.
        ProcRelationalDaoTest.write(root, "WEB-INF/viewhigh/sql/calc.xml", "<root><sql id='calcX'><![CDATA["
                + "SELECT CAST(? AS VARCHAR(10)) AS a, 'hidden' AS _h, 'b' AS b]]></sql></root>");
        // For each data row the stylesheet writes one cell joining the first and second cells with
        // a slash, so the row 7, b becomes 7/b.
        ProcRelationalDaoTest.write(root, "calc.xsl", "<?xml version=\"1.0\"?>\n"
                + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
                + "<xsl:template match=\"/\">\n<tbody>\n<xsl:for-each select=\"root/data/r\">\n<tr>\n"
                + "<td><xsl:value-of select=\"c[1]\"/>/<xsl:value-of select=\"c[2]\"/></td>\n"
                + "</tr>\n</xsl:for-each>\n</tbody>\n</xsl:template>\n</xsl:stylesheet>\n");
        DataSource ds = ProcRelationalDaoTest.dataSource();
        abc = ProcRelationalDaoTest.controller(ds, root);
        ActionServlet.set_sqlDefineStore(ProcRelationalDaoTest.load(ds, abc));

        MockServletContext context = new MockServletContext("file:" + root.getAbsolutePath());
        request = new MockHttpServletRequest(context, "POST", "/calcX.viewhigh");
        request.setServletPath("/calcX.viewhigh");
        // The v value 7 is what the first test expects to come back as the first cell of the calcX
        // row.
        request.setContent("<root><v>7</v></root>".getBytes("UTF-8"));
        // calcX is both the servlet path and this parameter. It is also the name the permission
        // list has to contain for the operate to run.
        request.addParameter("__tcan_", "calcX");
        request.addParameter("__tcxf_", "calc.xsl");
        MockHttpSession session = new MockHttpSession(context);
        session.setAttribute(DefaultSessionManager.SESSION_KEY, new ActionSession(-1, "u1", "User One"));
        request.setSession(session);
    }

    @Test
    public void tableCtnRunsThePermittedOperateAndRendersItsLineData() throws Exception {
        request.getSession().setAttribute(PermChecker.PERMS_KEY, Arrays.asList("calcX"));

        TableCtnAction.proxyServiceOperate(abc, request, response, new FormulaAction());

        String out = response.getContentAsString();
        // The answer starts with a GBK XML document: an empty error element, then one row with
        // cells 7 and b. The stylesheet's HTML is expected after it.
        assertTrue(out, out.startsWith("<?xml version='1.0' encoding='GBK'?><root><error/><data><r><c>7</c><c>b</c></r></data></root>"));
        assertTrue(out, out.contains("<td>7/b</td>"));
    }

    @Test
    public void anOperateWithoutPermissionIsNotRun() throws Exception {
        // Only "other" is permitted, so the call has to throw OperateException before anything
        // reaches the response.
        request.getSession().setAttribute(PermChecker.PERMS_KEY, Arrays.asList("other"));
        try {
            TableCtnAction.proxyServiceOperate(abc, request, response, new FormulaAction());
            fail();
        } catch (OperateException e) {
            assertEquals("您没有操作权限!", e.getMessage());
        }
        assertEquals("", response.getContentAsString());
    }
}
