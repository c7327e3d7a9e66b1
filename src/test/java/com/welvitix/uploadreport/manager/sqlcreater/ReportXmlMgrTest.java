/*
 * Checks ReportXmlMgr.parserReportXmlToDB on report XML files written to a temporary folder. A
 * report whose key names a module that has tables must delete the rows for its month and unit,
 * insert its own rows and add a head row. A report whose key names a module without tables must
 * return ERROR_CREATESQL and move the file to the error backup folder. startProgram has to run
 * first: it creates both tables and points the static DIR_REPORT_ERROR_BAK into the temporary
 * folder, and both tests share that setup.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.uploadreport.common.model.sysinfo.SysBaseInfo;
import com.welvitix.uploadreport.common.report.ReportZipConst;

import java.io.File;
import java.nio.file.Files;


import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A received report XML is loaded by the tables of the interboroughTable file (the test's own, on
 * the test class path: module equi, delete by year_month and dept_code, then insert).
 */
public class ReportXmlMgrTest {

    private static JdbcTemplate jdbc;

    private static File dir;

    @BeforeClass
    public static void startProgram() throws Exception {
        jdbc = WebAppFixture.db();
        jdbc.execute("create table upl_equi_rec (year_month varchar(6), dept_code varchar(20), amount decimal(12,2))");
        jdbc.execute("create table upl_equi_head (year_month varchar(6), dept_code varchar(20), import_user varchar(20),"
                + " import_time varchar(30), report_person varchar(20), report_time varchar(30))");
        dir = Files.createTempDirectory("upl-recv").toFile();
        // This is a static setting shared by all users of ReportZipConst, and it ends with a
        // separator; the second test looks for the moved file under this folder.
        ReportZipConst.DIR_REPORT_ERROR_BAK = new File(dir, "errorbak").getPath() + File.separator;
    }

    /**
     * The app attributes carry the module key, the unit id, the month (reportUploadData) and the
     * sender (reportPerson), and every row goes into one resultSets block for upl_equi_rec.
     */
    private static File report(String name, String key, String rows) throws Exception {
        File f = new File(dir, name);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><app reportUnit=\"uplu1\" reportPerson=\"upl_sender\""
                + " reportUploadData=\"202407\" reportTime=\"2024-08-01 09:00:00\" reportUnitId=\"uplu1\" key=\"" + key + "\">"
                + "<resultSets tableName=\"upl_equi_rec\" desc=\"upl_equi_rec\">" + rows + "</resultSets></app>";
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        return f;
    }

    /**
     * year_month and dept_code are fixed at 202407 and uplu1, which matches the delete key used
     * for the report's month and unit.
     */
    private static String row(String amount) {
        return "<resultSet><fieldValue fieldName=\"year_month\" value=\"202407\"/><fieldValue fieldName=\"dept_code\""
                + " value=\"uplu1\"/><fieldValue fieldName=\"amount\" value=\"" + amount + "\"/></resultSet>";
    }

    @Test
    public void reportReplacesItsMonthAndUnit() throws Exception {
        // The 99 row has the same month and unit as the report, so it must be deleted; the 202406
        // row is a different month and must survive.
        jdbc.update("insert into upl_equi_rec values ('202407', 'uplu1', 99)");
        jdbc.update("insert into upl_equi_rec values ('202406', 'uplu1', 7)");
        File f = report("uplu1_equi_202407.xml", "equi", row("10.5") + row("20"));

        int state = new ReportXmlMgr().parserReportXmlToDB(new SysBaseInfo("upl_recv", "2024-08-02 10:00:00"), f);

        assertEquals(SqlCreaterConst.UPLOAD_OK, state);
        // Because the column is decimal(12,2), the values read back as 7.00, 10.50 and 20.00, and
        // lowercasing hides how the database cases its column names.
        assertEquals("[{year_month=202406, amount=7.00}, {year_month=202407, amount=10.50}, {year_month=202407, amount=20.00}]",
                jdbc.queryForList("select year_month, amount from upl_equi_rec order by year_month, amount").toString().toLowerCase());
        // import_user comes from the SysBaseInfo passed in, and report_person comes from the XML
        // reportPerson attribute.
        assertEquals("[{import_user=upl_recv, report_person=upl_sender}]",
                jdbc.queryForList("select import_user, report_person from upl_equi_head").toString().toLowerCase());
    }

    @Test
    public void reportOfModuleWithoutTablesGoesToErrorFolder() throws Exception {
        // wage is a module key that has no table entries.
        File f = report("uplu1_wage_202407.xml", "wage", row("1"));

        int state = new ReportXmlMgr().parserReportXmlToDB(new SysBaseInfo("upl_recv", "2024-08-02 10:00:00"), f);

        assertEquals(SqlCreaterConst.ERROR_CREATESQL, state);
        // The file must be gone from its folder and must exist under errorbak with the same name.
        assertFalse(f.exists());
        assertTrue(new File(dir, "errorbak/uplu1_wage_202407.xml").isFile());
    }
}
