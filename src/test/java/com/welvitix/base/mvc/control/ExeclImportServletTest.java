package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;
import com.welvitix.hbos.trans.ExeclActionTest;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ExeclImportServlet (*.vhexeclfile): the workbook is saved under execlUpload, read, and its
 * rows go to the work table by T-SQL (sysobjects, object_id), which needs SQL Server itself: on
 * the stand-in the table step answers status 2. The saved file is removed in every case.
 */
public class ExeclImportServletTest {

    private static String status(Response r) {
        Matcher m = Pattern.compile("id=\"status\" value=\"([^\"]*)\"").matcher(r.body);
        assertTrue(r.body, m.find());
        return m.group(1);
    }

    @Test
    public void savesAndReadsTheWorkbookThenTheWorkTableNeedsSqlServer() throws Exception {
        Response r = new Client().send("POST", "/vhExeclFileUpload.vhexeclfile", "multipart/form-data; boundary=files7Boundary",
                VHUploadFileServletTest.multipart("files7Boundary", new String[] {"todo", "insert", "tempTable", "files_imp", "serverFileName",
                    "items.xls"}, "items.xls", ExeclActionTest.importWorkbook()));

        assertEquals(200, r.status);
        assertEquals("2", status(r));
        assertEquals(0, new File(WebAppFixture.webRoot(), "execlUpload").list().length);
    }

    @Test
    public void noFileChosenAnswersStatus1() throws Exception {
        Response r = new Client().send("POST", "/vhExeclFileUpload.vhexeclfile", "multipart/form-data; boundary=files7Boundary",
                VHUploadFileServletTest.multipart("files7Boundary", new String[] {"todo", "insert", "tempTable", "files_imp", "serverFileName",
                    "items.xls"}, null, null));

        assertEquals("1", status(r));
    }
}
