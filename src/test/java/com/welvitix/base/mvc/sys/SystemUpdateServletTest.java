package com.welvitix.base.mvc.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** SystemUpdateServlet: an uploaded update package's files land in the web root and its SQL runs. */
public class SystemUpdateServletTest {

    /** versions: one version number, or several separated by commas, each with the same files and SQL. */
    private static byte[] zip(String versions, String table) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String xml = "";
        for (String version : versions.split(",")) {
            xml += "<version no='" + version + "'><files><file>ROOT/hbos/systest/a.js</file><file>ROOT/hbos/systest/b.js</file></files>"
                    + "<sqls><sql>db/up.sql</sql></sqls></version>";
        }
        String[][] entries = {
                { "update.xml", "<?xml version='1.0' encoding='UTF-8'?><update>" + xml + "</update>" },
                { "ROOT/hbos/systest/a.js", "var a = 1;" },
                { "ROOT/hbos/systest/b.js", "var b = 2;" },
                { "db/up.sql", "INSERT INTO sys_company (comp_code, comp_name) VALUES ('" + table + "1', N'东院')\ngo\n"
                        + "INSERT INTO sys_company (comp_code, comp_name) VALUES ('" + table + "2', N'西院')\ngo\n" } };
        for (String[] e : entries) {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String upload(byte[] zip) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"update.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
        body.write(zip);
        body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        return new Client().send("POST", "/SystemUpdateServlet", "multipart/form-data; boundary=XyZ", body.toByteArray()).body;
    }

    @Test
    public void packageFilesLandInTheWebRootAndItsSqlRuns() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        db.update("INSERT INTO sys_db_version (version, update_time, ver_desc, ver_disp) VALUES ('200001', '2026-01-01 00:00:00', '', '2.0.0.001')");
        File root = WebAppFixture.webRoot();

        // neither the installed version nor the next one: nothing is applied
        assertEquals("{failure:true,msg:'update fail!'}", upload(zip("2.0.0.005", "uz")));
        assertFalse(new File(root, "hbos/systest/a.js").exists());

        assertEquals("{success:true,msg:'update success!'}", upload(zip("2.0.0.002", "uu")));
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(root, "hbos/systest/a.js").toPath()), "UTF-8"));
        assertTrue(new File(root, "hbos/systest/b.js").isFile());
        assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM sys_company WHERE comp_code LIKE 'uu%'", Integer.class).intValue());
        assertEquals(0, new File(root, "temp").list().length); // the unpacked package is removed

        // a package still holding the installed version's predecessor: that one is skipped, the next one applied
        // (2.0.0.002 is entered by hand: the stand-in cannot run the T-SQL CONVERT style that records it)
        db.update("INSERT INTO sys_db_version (version, update_time, ver_desc, ver_disp) VALUES ('200002', '2026-01-02 00:00:00', '', '2.0.0.002')");
        assertEquals("{success:true,msg:'update success!'}", upload(zip("2.0.0.001,2.0.0.003", "uw")));
        assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM sys_company WHERE comp_code LIKE 'uw%'", Integer.class).intValue());
    }
}
