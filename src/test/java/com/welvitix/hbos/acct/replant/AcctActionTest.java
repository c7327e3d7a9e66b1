/*
 * Tests account-set export and import through the AcctAction servlet, using the shared acct
 * database and the web-app fixture's Client. Setup fills two tables. One has unit and copy
 * columns, with rows for two copies and for null keys. The other has neither column. The export
 * test asks for an export before and after SQL Server-style catalog rows naming both tables exist,
 * then opens the written zip and checks its entries. The import test posts hand-built multipart
 * uploads and checks the alerts that come back when the upload itself is unusable.
 */
package com.welvitix.hbos.acct.replant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.acct.ExchangeActionTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Account-set export and import through the AcctAction servlet. The list of tables comes from
 * SQL Server's sysobjects/sysindexes/syscolumns: on the stand-in the export answers that it found no
 * tables, and with the test's own catalog tables (naming two test tables) it writes the zip.
 */
public class AcctActionTest {

    /**
     * Database handle taken from the acct fixture in start; every test here reads and writes
     * through it.
     */
    static JdbcTemplate db;

    @BeforeClass
    public static void start() throws Exception {
        // The shared fixture must start first, because db is only available from it afterwards.
        ExchangeActionTest.start();
        db = ExchangeActionTest.db;
        db.execute("create table if not exists acct_test_bak (comp_code nvarchar(20), copy_code nvarchar(20), code nvarchar(20))");
        db.execute("create table if not exists acct_test_plain (code nvarchar(20))");
        // create table if not exists keeps rows from an earlier run, so both tables are emptied
        // before the fixed rows go in.
        db.update("delete from acct_test_bak");
        db.update("delete from acct_test_plain");
        // K1 matches unit acctC1 and copy 001, K2 belongs to copy 002, K3 has both keys null and
        // K4 has a null copy. The export test expects K1, K3 and K4 in the zip but not K2.
        db.update("insert into acct_test_bak values ('acctC1', '001', 'K1'), ('acctC1', '002', 'K2'), (null, null, 'K3'), ('acctC1', null, 'K4')");
        db.update("insert into acct_test_plain values ('P1'), ('P2')");
    }

    static String export(Client c) throws Exception {
        // Returns the servlet's whole answer, which is either an error message or the relative
        // download path of the zip.
        return c.get("/AcctAction?action=output&data_type=acct&comp_code=acctC1&copy_code=001&acct_year=2023").body;
    }

    @Test
    public void exportOfTheUnitAndCopy() throws Exception {
        Client c = new Client();
        // With no catalog tables the export finds no table names, so it answers its error text
        // instead of a path.
        assertEquals("获取财务数据表名失败!", export(c));

        // The report file under Data/<unit>/acct/<copy>/<year>/ReportData is expected in the zip
        // with unit, copy and year appended: r1.cll becomes r1-acctC1-001-2023.cll.
        File cll = new File(WebAppFixture.webRoot(), "Data/acctC1/acct/001/2023/ReportData/r1.cll");
        cll.getParentFile().mkdirs();
        Files.write(cll.toPath(), "cll".getBytes("UTF-8"));
        // The catalog tables exist only for the second export and are dropped in finally, so they
        // are gone even when the export throws.
        db.execute("create table sysobjects (name varchar(100), id int, type varchar(2))");
        db.execute("create table sysindexes (id int)");
        db.execute("create table syscolumns (id int, name varchar(100))");
        String answer;
        try {
            // Ids tie the three catalog tables together: id 1 carries the three columns of
            // acct_test_bak and id 2 the single column of acct_test_plain.
            db.update("insert into sysobjects values ('acct_test_bak', 1, 'u'), ('acct_test_plain', 2, 'u')");
            db.update("insert into sysindexes values (1), (2)");
            db.update("insert into syscolumns values (1, 'comp_code'), (1, 'copy_code'), (1, 'code'), (2, 'code')");
            answer = export(c);
        } finally {
            db.execute("drop table sysobjects");
            db.execute("drop table sysindexes");
            db.execute("drop table syscolumns");
        }
        // The zip name is acct_ followed by the current date formatted as yyyy-MM-dd.
        String name = "acct_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip";
        assertEquals("../downloadFile/" + name, answer);

        // The answer is relative to the page, so the file itself is opened under
        // hbos/acct/acct/replant/downloadFile in the web root.
        ZipFile zip = new ZipFile(new File(WebAppFixture.webRoot(), "hbos/acct/acct/replant/downloadFile/" + name));
        try {
            String bak = read(zip, "acct_test_bak.xml");
            // Values of the third column appear as x2 elements. K2 being absent shows that rows of
            // another copy are left out, while rows with null keys are kept.
            assertTrue(bak, bak.contains("<x2>K1</x2>") && bak.contains("<x2>K3</x2>") && bak.contains("<x2>K4</x2>"));
            assertFalse(bak, bak.contains("K2"));
            assertTrue(read(zip, "acct_test_plain.xml").contains("<dRow><x0>P1</x0></dRow>"));
            String info = read(zip, "dataInfo.properties");
            assertTrue(info, info.contains("dataDesc=;单位:acctC1,账套:001,年度:2023"));
            assertTrue(info, info.contains("acct_test_plain= select * from acct_test_plain"));
            assertEquals("cll", read(zip, "r1-acctC1-001-2023.cll"));
        } finally {
            zip.close();
        }
    }

    @Test
    public void importChecksTheUploadBeforeTheDatabase() throws Exception {
        // Bytes that are not a zip must be refused at the unzip step.
        String notZip = upload("not a zip".getBytes("UTF-8"));
        assertTrue(notZip, notZip.contains("alert(\"解压文件失败，无法导入数据!\")"));

        // This zip holds only dataInfo.properties. It unzips, but it carries no table files, so
        // the import stops with the cannot-get-file alert.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bytes);
        z.putNextEntry(new ZipEntry("dataInfo.properties"));
        z.write("dataDesc=;x".getBytes("UTF-8"));
        z.close();
        String noTables = upload(bytes.toByteArray());
        assertTrue(noTables, noTables.contains("alert(\"无法获取文件，数据恢复失败!\")"));
    }

    /**
     * Builds a multipart/form-data body by hand: four plain fields, then the file part with its
     * own headers, then the closing boundary. Each header block ends with a blank CRLF line, as
     * the format requires.
     */
    static String upload(byte[] file) throws Exception {
        String b = "acctBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] f : new String[][] {{"todo", "insert"}, {"rename", "false"},
                {"uploadROOT", "/hbos/acct/acct/replant/uploadFile/"}, {"serverFileName", "acct_in.zip"}}) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"acct_in.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
        body.write(file);
        // The leading CRLF ends the file bytes, and the trailing double dash marks the last
        // boundary.
        body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        return new Client().send("POST", "/AcctAction?action=input&data_type=acct&comp_code=acctC1&copy_code=001&acct_year=2023",
                "multipart/form-data; boundary=" + b, body.toByteArray()).body;
    }

    /**
     * Fails the test when the entry is missing. Otherwise it copies the entry in 4096-byte chunks
     * and decodes the bytes as GBK before the Chinese text is compared.
     */
    static String read(ZipFile zip, String entry) throws Exception {
        ZipEntry e = zip.getEntry(entry);
        assertTrue(entry + " in the zip", e != null);
        InputStream in = zip.getInputStream(e);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toString("GBK");
    }
}
