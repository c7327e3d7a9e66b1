/*
 * Logs in once, creates hr_test_emp_doc, and posts XML to the photo actions, which read zip
 * archives that the zip helper writes under the web root. Each picture name without its extension
 * is matched to emp_code, and the photo column gets a web-root path. Further tests cover a
 * title-photo import limited to one unit, account set and year, an archive with no accepted
 * pictures, image folder creation and the print template delete. All tests share the table, so
 * each uses its own emp codes and folders.
 */
package com.welvitix.hbos.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.welvitix.base.mvc.control.HrLogin;
import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

/**
 * Photo batch import from a zip under the web root, the image folder, the print-template delete,
 * each sent through ActionServlet on the stand-in.
 */
public class HrPhotoTest {

    /**
     * Set in start and shared by every test.
     */
    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        client = HrLogin.login();
        // The table is created once for the class; the tests insert rows with distinct emp codes
        // instead of recreating it.
        HrLogin.sql("CREATE TABLE hr_test_emp_doc (emp_code varchar(20), photo varchar(200), comp_code varchar(20),"
                + " copy_code varchar(20), acct_year varchar(4))");
    }

    /**
     * Writes an archive at the given path under the web root, creating its folders. Each entry
     * holds the text "picture " plus its name, and the zip file is returned.
     */
    private static File zip(String path, String... entries) throws Exception {
        File f = new File(WebAppFixture.webRoot(), path);
        f.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (String e : entries) {
            out.putNextEntry(new ZipEntry(e));
            out.write(("picture " + e).getBytes("UTF-8"));
            out.closeEntry();
        }
        // Closing writes the archive's central directory; without it the zip could not be read
        // back.
        out.close();
        return f;
    }

    @Test
    public void picturesOfTheArchiveAreUnpackedAndStored() throws Exception {
        HrLogin.sql("INSERT INTO hr_test_emp_doc (emp_code) VALUES ('1001'), ('1002'), ('1003')");
        // The entries are a lowercase jpg, an uppercase BMP inside a subfolder and a text file,
        // and 1003 has no picture.
        File z = zip("upload/hrtest/emp.zip", "1001.jpg", "sub/1002.BMP", "readme.txt");

        Response r = client.post("/ZipAction.viewhigh", "text/xml",
                "<root><zip>/upload/hrtest/emp.zip</zip><table>hr_test_emp_doc</table><col>photo</col></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功！</msg>"));
        File dir = z.getParentFile();
        // Pictures are unpacked flat into the archive's folder with sub/ dropped, the text file is
        // not extracted, and the archive itself is removed.
        assertTrue(new File(dir, "1001.jpg").isFile());
        assertTrue(new File(dir, "1002.BMP").isFile());
        assertFalse(new File(dir, "readme.txt").exists());
        assertFalse(z.exists());
        // The stored value is the archive's folder path from the request plus the file name, and
        // 1003 stays null.
        assertEquals("/upload/hrtest/1001.jpg", HrLogin.value("SELECT photo FROM hr_test_emp_doc WHERE emp_code='1001'"));
        assertEquals("/upload/hrtest/1002.BMP", HrLogin.value("SELECT photo FROM hr_test_emp_doc WHERE emp_code='1002'"));
        assertEquals(null, HrLogin.value("SELECT photo FROM hr_test_emp_doc WHERE emp_code='1003'"));
    }

    @Test
    public void titlePicturesStayInTheUnitAccountSetAndYear() throws Exception {
        // 2001 appears in two years and two units. Only its H1, 001, 2026 row should get the
        // photo.
        HrLogin.sql("INSERT INTO hr_test_emp_doc VALUES ('2001', null, 'H1', '001', '2026'), ('2001', null, 'H1', '001', '2025'),"
                + " ('2001', null, 'H2', '001', '2026'), ('2002', null, 'H1', '001', '2026'), ('2003', null, 'H1', '001', '2026')");
        // a failed import leaves none of its names to the next one
        zip("upload/hrtitle0/f.zip", "2003.bmp");
        // hr_test_no_table does not exist, so this import fails.
        Response failed = client.post("/ZipTitleEmpAction.viewhigh", "text/xml",
                "<root><zip>/upload/hrtitle0/f.zip</zip><table>hr_test_no_table</table><col>photo</col></root>");
        assertFalse(failed.body, failed.body.contains("操作成功"));
        zip("upload/hrtitle/t.zip", "2001.jpg", "2002.jpg");

        Response r = client.post("/ZipTitleEmpAction.viewhigh", "text/xml",
                "<root><zip>/upload/hrtitle/t.zip</zip><table>hr_test_emp_doc</table><col>photo</col></root>");

        assertTrue(r.body, r.body.contains("操作成功"));
        // The count of 2 is the matching 2001 row plus the 2002 row; the other 2001 rows keep no
        // photo.
        assertEquals("2", HrLogin.value("SELECT count(*) FROM hr_test_emp_doc WHERE photo LIKE '/upload/hrtitle/%'"));
        assertEquals("/upload/hrtitle/2001.jpg", HrLogin.value("SELECT photo FROM hr_test_emp_doc WHERE emp_code='2001'"
                + " AND comp_code='H1' AND acct_year='2026'"));
    }

    @Test
    public void archiveWithoutPicturesAnswersTheProgramsMessage() throws Exception {
        // Neither entry is accepted as a picture by this action, not even the png, so it answers
        // with its failure text.
        zip("upload/hrtest/none.zip", "a.txt", "b.png");

        Response r = client.post("/ZipTalentAction.viewhigh", "text/xml",
                "<root><zip>/upload/hrtest/none.zip</zip><table>hr_test_emp_doc</table><col>photo</col></root>");

        assertTrue(r.body, r.body.contains("<error>操作失败：图片文件为空或图片格式不正确"));
    }

    @Test
    public void imageFolderIsMadeUnderTheWebRoot() throws Exception {
        // The path is resolved under the web root, and an empty error element marks success.
        Response r = client.post("/CreateImagePathAction.viewhigh", "text/xml",
                "<root><path>/upload/hr/hr_title_emp/1001/2014</path></root>");

        assertTrue(r.body, r.body.contains("<error></error>"));
        assertTrue(new File(WebAppFixture.webRoot(), "upload/hr/hr_title_emp/1001/2014").isDirectory());
    }

    @Test
    public void printTemplateDeleteRemovesTheRowAndTheTemplateFiles() throws Exception {
        // The two templates share p2 to p8 and differ only in templet_id, so the delete must also
        // match on the id, and row 8 survives.
        HrLogin.sql("CREATE TABLE hr_test_print (templet_id varchar(20), p2 varchar(20), p3 varchar(20), p4 varchar(20),"
                + " p5 varchar(20), p6 varchar(20), p7 varchar(20), p8 varchar(20))",
                "INSERT INTO hr_test_print VALUES ('7', 'a', 'b', 'c', 'd', 'e', 'f', 'g'), ('8', 'a', 'b', 'c', 'd', 'e', 'f', 'g')");
        // Template files live under Data/Sys_Report_Mod/Mod/H1/001 and end in their templet id.
        // The files for 7 go, and the one for 8 stays.
        File mod = new File(WebAppFixture.webRoot(), "Data/Sys_Report_Mod/Mod/H1/001");
        mod.mkdirs();
        File all = new File(mod, "hrTitleExamPrintALL7.cll");
        File detailFg = new File(mod, "hrTitleExamPrintDetailFG7.cll");
        File other = new File(mod, "hrTitleExamPrintALL8.cll");
        for (File f : new File[] { all, detailFg, other }) {
            f.createNewFile();
        }

        // Elements a to h carry templet_id 7 followed by the seven p values in column order.
        Response r = client.post("/hrTestTitlePrintDelete.viewhigh", "text/xml",
                "<root><a>7</a><b>a</b><c>b</c><d>c</d><e>d</e><f>e</f><g>f</g><h>g</h></root>");

        assertTrue(r.body, r.body.contains("<msg>操作成功!"));
        assertEquals("8", HrLogin.value("SELECT templet_id FROM hr_test_print"));
        assertFalse(all.exists());
        assertFalse(detailFg.exists());
        assertTrue(other.exists());
    }
}
