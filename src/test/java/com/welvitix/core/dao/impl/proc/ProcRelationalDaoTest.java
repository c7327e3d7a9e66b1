/*
 * Builds the definition loading and procedure call layers by hand on a new in-memory H2 database
 * in MSSQLServer mode, in the order the Spring context wires them; dataSource, write, controller
 * and load are public statics other tests reuse. The load tests write definition XML under a temp
 * web root, then build controller and task and check lookups by folder prefix plus id, the
 * customer copy replacing the plain one, and a failing file leaving nothing stored. The last test
 * calls an H2 alias with no definition, so RelationalDaoImpl hands it to ProcRelationalDao.
 */
package com.welvitix.core.dao.impl.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.RelationalDaoImpl;
import com.welvitix.base.sql.LoadSqlDefineTask;
import com.welvitix.core.config.VHFileSource;
import com.welvitix.core.dao.RelationalParameter;
import com.welvitix.core.dao.RelationalResult;
import com.welvitix.core.web.ABCServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class ProcRelationalDaoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A fresh H2 database in MSSQLServer mode with the definition tables and procedures. */
    public static DataSource dataSource() {
        // A random name makes each call a separate database; DB_CLOSE_DELAY=-1 keeps it after its
        // last connection closes, which matters because DriverManagerDataSource opens a new
        // connection per use and an in-memory database is dropped otherwise.
        DriverManagerDataSource ds = new DriverManagerDataSource(
                "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
        // The scripts run in order, the program's schema first, then the H2 procedures; both paths
        // are relative, so tests must run from the project root.
        new ResourceDatabasePopulator(new FileSystemResource("src/main/webapp/WEB-INF/db/sys_sql_define.sql"),
                new FileSystemResource("stubs/h2/sql_define.sql")).execute(ds);
        return ds;
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8, replacing any earlier file.
     */
    public static void write(File root, String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The service bean as the Spring context wires it, on the web root. */
    public static ABCServiceController controller(DataSource ds, File root) throws IOException {
        // The properties file is written before the file source is pointed at it.
        write(root, "WEB-INF/conf/vhsys.properties", "proc.recreate=manual\n");
        VHFileSource files = new VHFileSource();
        files.setServletContext(new MockServletContext("file:" + root.getAbsolutePath()));
        files.setConfigFile("conf/vhsys.properties");
        ABCServiceController abc = new ABCServiceController();
        abc.setRelationalDao(relationalDao(ds));
        abc.setVhFileSource(files);
        return abc;
    }

    /** The definition store as the Spring context wires it; the last setter starts the load. */
    public static LoadSqlDefineTask load(DataSource ds, ABCServiceController abc) {
        // The abc service is set last so the file source and JdbcTemplate are already in place.
        LoadSqlDefineTask task = new LoadSqlDefineTask();
        task.setJdbcTemplate(new JdbcTemplate(ds));
        task.setVhFileSource(abc.getVhFileSource());
        task.setAbcService(abc);
        return task;
    }

    /**
     * One data source serves both DAOs; ProcRelationalDao is set as the brother that
     * RelationalDaoImpl calls on.
     */
    static RelationalDaoImpl relationalDao(DataSource ds) {
        ProcRelationalDao proc = new ProcRelationalDao();
        proc.setDataSource(ds);
        RelationalDaoImpl dao = new RelationalDaoImpl();
        dao.setDataSource(ds);
        dao.setBrotherDao(proc);
        dao.setApplicationContext(new GenericWebApplicationContext(new MockServletContext()));
        return dao;
    }

    @Test
    public void loadsDefinitionsThroughTheBatchAndCustomerCopyReplacesPlain() throws Exception {
        File root = tmp.getRoot();
        // X and Y go to sql/a.xml; sql_customer/a.xml has the same file name and redefines only X;
        // d.xml sits in a subfolder and uses a data element.
        write(root, "WEB-INF/viewhigh/sql/a.xml", "<root><sql id='X' desc='d'><![CDATA[select 1]]></sql>"
                + "<sql id='Y' oper='true'><![CDATA[select 2]]></sql></root>");
        write(root, "WEB-INF/viewhigh/sql_customer/a.xml", "<root><sql id='X'><![CDATA[select 3]]></sql></root>");
        write(root, "WEB-INF/viewhigh/dict/sub/d.xml", "<root><data id='Z'><![CDATA[select 4]]></data></root>");

        DataSource ds = dataSource();
        LoadSqlDefineTask task = load(ds, controller(ds, root));

        assertEquals(false, task.isInitializing());
        // Names are folder prefix plus id: sqlX holds the customer text, and the customer folder
        // adds no name of its own.
        assertEquals("select 3", task.getSqlByName("sqlX").getSql());
        assertNull(task.getSqlByName("sql_customerX"));
        assertEquals("select 2", task.getSqlByName("sqlY").getSql());
        // Attributes other than id are kept as strings.
        assertEquals("true", task.getSqlByName("sqlY").getAttribute("oper"));
        assertEquals("select 4", task.getSqlByName("dictdataZ").getSql());
    }

    @Test
    public void aFailingFileRollsTheWholeBatchBack() throws Exception {
        File root = tmp.getRoot();
        write(root, "WEB-INF/viewhigh/sql/a.xml", "<root><sql id='X'><![CDATA[select 1]]></sql></root>");
        // whitespace before the CDATA section makes the definition invalid
        write(root, "WEB-INF/viewhigh/sql/b.xml", "<root><sql id='W'> <![CDATA[select 2]]></sql></root>");
        DataSource ds = dataSource();

        // b.xml fails, and X from a.xml is not kept either: the task stays initializing and the
        // table holds no rows.
        LoadSqlDefineTask task = load(ds, controller(ds, root));

        assertTrue(task.isInitializing());
        assertEquals(0, new JdbcTemplate(ds).queryForObject("SELECT COUNT(*) FROM sys_sql_define", Integer.class).intValue());
    }

    @Test
    public void aCallWithoutSqlDefinitionRunsTheProcedureAndReturnsItsRows() throws Exception {
        DataSource ds = dataSource();
        // Maps the name toNumber to Integer.parseInt.
        new JdbcTemplate(ds).execute("CREATE ALIAS toNumber FOR 'java.lang.Integer.parseInt(java.lang.String)'");

        RelationalResult r = relationalDao(ds).execute(new RelationalParameter("toNumber", null, new String[] {"012"}));

        assertEquals(1, r.getRows().length);
        // parseInt("012") gives 12, which comes back as the text "12".
        assertEquals("12", r.getRows()[0][0]);
    }
}
