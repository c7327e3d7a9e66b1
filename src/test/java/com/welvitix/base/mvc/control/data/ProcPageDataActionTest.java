package com.welvitix.base.mvc.control.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.welvitix.base.mvc.control.GenLogin;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import org.h2.tools.SimpleResultSet;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProcPageDataAction calls the procedure of its name with the request's values, the first row
 * and the page size; the total comes back as an OUTPUT parameter after the rows, which only SQL
 * Server answers (H2 reads OUT values from the current row of the result), so here the call
 * itself and the name check are tested.
 */
public class ProcPageDataActionTest {

    static final List<String> CALLS = new ArrayList<String>();

    /** H2 version of the test's procedure genProcPage @code, @offset, @limit, @rowCount OUTPUT. */
    public static ResultSet page(Connection conn, String code, Long offset, Long limit, Long rowCount) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("code", Types.VARCHAR, 20, 0);
        rs.addColumn("name", Types.VARCHAR, 20, 0);
        rs.addColumn("_total", Types.BIGINT, 20, 0);
        rs.addColumn("_more", Types.BIGINT, 20, 0);
        if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            CALLS.add(code + "|" + offset + "|" + limit);
            rs.addRow("G8a", "Apple", 2L, 0L);
            rs.addRow("G8b", "Pear", 2L, 0L);
        }
        return rs;
    }

    @BeforeClass
    public static void alias() throws Exception {
        GenLogin.sql("CREATE ALIAS IF NOT EXISTS genProcPage FOR '" + ProcPageDataActionTest.class.getName() + ".page'");
    }

    @Test
    public void procedureGetsTheValuesAndTheFirstPage() throws Exception {
        Client client = GenLogin.login(true);
        Response r = client.post("/genProcPage.viewhigh", "text/xml", "<root><code>G8%</code></root>");

        assertEquals(Arrays.asList("G8%|1|18"), CALLS);
        // the OUTPUT total is read after the rows: SQL Server only
        assertTrue(r.body, r.body.contains("<error>数据异常，请检查！</error>"));
    }

    @Test
    public void aNameThatIsNoProcedureNameIsRefused() throws Exception {
        Client client = GenLogin.login(true);
        Response r = client.post("/genProcPage.viewhigh?subFunc=x;drop", "text/xml", "<root><code>G8%</code></root>");

        assertTrue(r.body, r.body.contains("<error>数据异常，请检查！</error>"));
    }
}
