package com.welvitix.base.mvc.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.base.mvc.control.WebAppFixture.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * VHUploadFileServlet (*.vhfile): insert, update (replace) and delete of a file under the
 * uploadROOT folder of the web root, for a session that login gave its perms.
 */
public class VHUploadFileServletTest {

    /** A multipart/form-data body: name/value pairs, then the file part if fileName is not null. */
    public static byte[] multipart(String boundary, String[] fields, String fileName, byte[] content) throws Exception {
        // fields alternates name and value, so an odd length throws at fields[i + 1]. Each part
        // ends with CRLF before the next boundary, the file part is named clientFileName and holds
        // the raw bytes, and the closing boundary ends with two dashes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        // With fileName null the content is never read, which is why delete requests pass null for
        // both.
        if (fileName != null) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"clientFileName\"; filename=\""
                    + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(content);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    /**
     * The boundary in the content type must be the same one used inside the body. content may be
     * null only when fileName is null too, since otherwise multipart writes a null array and
     * throws.
     */
    static Response upload(Client c, String path, String[] fields, String fileName, String content) throws Exception {
        return c.send("POST", path, "multipart/form-data; boundary=files7Boundary",
                multipart("files7Boundary", fields, fileName, content == null ? null : content.getBytes("UTF-8")));
    }

    /**
     * Takes the value attribute of the element with the given id from the HTML answer, failing the
     * test if no such element is there.
     */
    private static String field(Response r, String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\" value=\"([^\"]*)\"").matcher(r.body);
        assertTrue(r.body, m.find());
        return m.group(1);
    }

    @Test
    public void insertReplaceAndDeleteAFile() throws Exception {
        Client c = GenLogin.login(false);
        // perms must hold filesUpload, the folder the uploads go into; the last test shows a
        // session without perms being refused.
        c.session().setAttribute("perms", Arrays.asList("filesUpload"));
        File folder = new File(WebAppFixture.webRoot(), "filesUpload");

        Response r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "insert", "uploadROOT", "/filesUpload/",
            "serverFileName", "a.txt"}, "a.txt", "first text");
        assertEquals("insert", field(r, "todo"));
        assertEquals("0", field(r, "status"));
        String inserted = field(r, "serverFileName");
        // With rename left at its default, the stored name is 13 digits followed by the sent
        // file's extension, so a.txt gives 13 digits plus .txt.
        assertTrue(inserted, inserted.matches("\\d{13}\\.txt"));
        assertEquals(new File(folder, inserted).getPath(), field(r, "realFileName"));
        assertEquals("first text", new String(Files.readAllBytes(new File(folder, inserted).toPath()), "UTF-8"));

        // Update names the old file: the new name is the sent base name, 13 digits and the
        // extension, so b.txt gives b, 13 digits, .txt, and the old file must be gone.
        r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "update", "uploadROOT", "/filesUpload/",
            "serverFileName", inserted}, "b.txt", "second text");
        String replaced = field(r, "serverFileName");
        assertEquals("0", field(r, "status"));
        assertTrue(replaced, replaced.matches("b\\d{13}\\.txt"));
        assertFalse(new File(folder, inserted).exists());
        assertEquals("second text", new String(Files.readAllBytes(new File(folder, replaced).toPath()), "UTF-8"));

        r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "delete", "uploadROOT", "/filesUpload/",
            "serverFileName", replaced}, null, null);
        assertEquals("delete", field(r, "todo"));
        assertEquals("0", field(r, "status"));
        assertFalse(new File(folder, replaced).exists());
    }

    @Test
    public void updateOfAFileThatIsGoneWritesTheNewOneEvenWithoutExtension() throws Exception {
        Client c = GenLogin.login(false);
        c.session().setAttribute("perms", Arrays.asList("filesUpload"));

        // gone.txt does not exist, yet the update still writes; the sent name notes has no dot, so
        // only the digits are appended.
        Response r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "update", "uploadROOT", "/filesUpload/",
            "serverFileName", "gone.txt"}, "notes", "new notes");

        assertEquals("0", field(r, "status"));
        String written = field(r, "serverFileName");
        assertTrue(written, written.matches("notes\\d{13}"));
        assertEquals("new notes", new String(Files.readAllBytes(new File(WebAppFixture.webRoot(), "filesUpload/" + written).toPath()), "UTF-8"));
    }

    @Test
    public void aFileOutsideTheWebRootIsNotDeleted() throws Exception {
        Client c = GenLogin.login(false);
        c.session().setAttribute("perms", Arrays.asList("filesUpload"));
        File outside = File.createTempFile("outside", ".txt");

        // A file: URL as uploadROOT points at the temporary folder, outside the web root. The
        // servlet must answer message 3, and delete() returning true proves the file was still
        // there.
        Response r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "delete", "uploadROOT",
            "file:///" + outside.getParent() + "/", "serverFileName", outside.getName()}, null, null);

        assertEquals("3", field(r, "message"));
        assertTrue(outside.delete());
    }

    @Test
    public void keepsTheNameWhenRenameIsFalse() throws Exception {
        Client c = GenLogin.login(false);
        c.session().setAttribute("perms", Arrays.asList("filesUpload"));

        // rename=false keeps serverFileName exactly as sent.
        Response r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "insert", "uploadROOT", "/filesUpload/",
            "serverFileName", "plan.doc", "rename", "false"}, "plan.doc", "plan");

        assertEquals("plan.doc", field(r, "serverFileName"));
        assertTrue(new File(WebAppFixture.webRoot(), "filesUpload/plan.doc").exists());
    }

    @Test
    public void aSessionWithoutPermsIsRefusedAndWritesNoFile() throws Exception {
        // A new client whose session carries no perms; the answer must be status -5 with message
        // 5, and the folder must not be created.
        Client c = new Client();
        c.session();

        Response r = upload(c, "/vhFileUpload.vhfile", new String[] {"todo", "insert", "uploadROOT", "/filesRefused/",
            "serverFileName", "a.txt"}, "a.txt", "text");

        assertEquals("-5", field(r, "status"));
        assertEquals("5", field(r, "message"));
        assertFalse(new File(WebAppFixture.webRoot(), "filesRefused").exists());
    }
}
