/*
 * Writes the EDI configuration file with chosen sheets, then lists the sheets and runs one sheet's
 * import, check and delete requests against sys_company. Finally it writes a malformed sheet to
 * see the read failure. The file and its folder are removed in finally, so later runs start
 * without them.
 */
package com.welvitix.hbos.sys.info.edi.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * EDIAction: the sheets of the EDI configuration the code reads from its fixed path (on this
 * machine relative to the working folder), and their check, import and delete SQL.
 */
public class EDIActionTest {

    private static final File CONF = new File("C:/HBOSConfig/EDIBase.xml");

    /**
     * Wraps the sheets in a root element and stamps the file with the given modification time.
     */
    private static void write(String sheets, long time) throws Exception {
        CONF.getParentFile().mkdirs();
        Files.write(CONF.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><root>" + sheets + "</root>").getBytes("UTF-8"));
        CONF.setLastModified(time);
    }

    @Test
    public void listsSheetsAndRunsTheirSql() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        Client c = SysTestSession.login("admin", true, "", "");
        // Whole seconds, since many file systems keep modification times only to the second, plus
        // ten seconds. The second write uses t + 10000, so the two versions never share a time.
        long t = System.currentTimeMillis() / 1000 * 1000 + 10000;
        try {
            write("<sheet code='comp' name='单位'>"
                    + "<check_sql><![CDATA[SELECT comp_code AS _comp_code, comp_name FROM sys_company WHERE comp_code IN (?, ?, ?)]]></check_sql>"
                    + "<import_sql><![CDATA[INSERT INTO sys_company (comp_code, comp_name) VALUES (?, ?), (?, ?)]]></import_sql>"
                    + "<delete_sql><![CDATA[DELETE FROM sys_company WHERE comp_code IN (?, ?, ?)]]></delete_sql></sheet>"
                    + "<sheet code='emp' name='职工'><check_sql><![CDATA[SELECT 1]]></check_sql></sheet>", t);

            String list = c.post("/globalSysInfoEDIGen_select.viewhigh", "text/xml", "<root/>").body;
            assertTrue(list, list.contains("<tbody><tr><td>comp</td><td>单位</td></tr><tr><td>emp</td><td>职工</td></tr></tbody>"));

            // the fourth request value names the sheet, the others are its SQL's values
            String imported = c.post("/sysInfoEDI_import.viewhigh", "text/xml",
                    "<root><a>e01</a><b>东院</b><c>e02</c><sheet>comp</sheet><d>西院</d></root>").body;
            // The import SQL has four placeholders, filled in request order without the sheet
            // value: e01, 东院, e02, 西院, giving two rows.
            assertTrue(imported, imported.contains("<msg>操作成功</msg>"));
            // Check and delete each have three placeholders, and the empty c fills the third. The
            // column aliased _comp_code is expected inside pk as comp_code, and comp_name as a
            // plain cell.
            String checked = c.post("/sysInfoEDI_check.viewhigh", "text/xml", "<root><a>e01</a><b>e02</b><c/><sheet>comp</sheet></root>").body;
            assertTrue(checked, checked.contains("<tr><pk><comp_code>e01</comp_code></pk><td>东院</td></tr><tr><pk><comp_code>e02</comp_code></pk><td>西院</td></tr>"));
            c.post("/sysInfoEDI_delete.viewhigh", "text/xml", "<root><a>e01</a><b>e02</b><c/><sheet>comp</sheet></root>");
            assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM sys_company WHERE comp_code LIKE 'e0%'", Integer.class).intValue());

            // A check_sql split into two CDATA sections is expected to make the list request
            // answer with the read-failure text.
            write("<sheet code='bad' name='坏'><check_sql><![CDATA[SELECT 1]]><![CDATA[SELECT 2]]></check_sql></sheet>", t + 10000);
            String bad = c.post("/globalSysInfoEDIGen_select.viewhigh", "text/xml", "<root/>").body;
            assertTrue(bad, bad.contains("读取失败"));
        } finally {
            CONF.delete();
            CONF.getParentFile().delete();
            new File("C:").delete();
        }
    }
}
