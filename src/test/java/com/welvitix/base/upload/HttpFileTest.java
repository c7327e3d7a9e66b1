/*
 * Feeds HttpFile.uploadFile mock requests whose multipart bodies come from
 * VHUploadFileServletTest.multipart with the boundary files7Boundary. One test puts a file part
 * after four form fields and compares the written bytes; the other checks that a body with no file
 * part, and a body whose content length is -1, both return false and leave no file.
 */
package com.welvitix.base.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.VHUploadFileServletTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/** HttpFile.uploadFile: the file part of a multipart body, byte for byte, into the given path. */
public class HttpFileTest {

    /**
     * A new directory for each test, removed afterwards, so target paths never exist beforehand.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MockHttpServletRequest request(byte[] body) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/x");
        // The boundary here must match the one passed to multipart, or the parts cannot be found.
        req.setContentType("multipart/form-data; boundary=files7Boundary");
        req.setContent(body);
        return req;
    }

    @Test
    public void writesTheFilePartAfterTheFields() throws Exception {
        // CRLF endings and a line starting with "--" inside the content show that only the full
        // boundary ends the file part.
        byte[] content = "line 1\r\nline 2\r\n--not the end\r\n".getBytes("UTF-8");
        // The doc folder does not exist in the new temp folder, so the passing check shows
        // uploadFile creates it.
        File target = new File(tmp.getRoot(), "doc/a.bin");

        assertTrue(HttpFile.uploadFile(request(VHUploadFileServletTest.multipart("files7Boundary",
                new String[] {"note", "plan", "show_name", "cost"}, "a.bin", content)), target.getPath()));

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aBodyWithoutFileOrWithoutLengthWritesNothing() throws Exception {
        File target = new File(tmp.getRoot(), "b.bin");

        // A null file name and content build a body with form fields only.
        assertFalse(HttpFile.uploadFile(request(VHUploadFileServletTest.multipart("files7Boundary",
                new String[] {"note", "plan"}, null, null)), target.getPath()));
        // a chunked body, whose length is not known ahead
        MockHttpServletRequest chunked = new MockHttpServletRequest("POST", "/x") {
            @Override
            public int getContentLength() {
                // -1 is what a request reports when its length is not known ahead.
                return -1;
            }
        };
        chunked.setContent(VHUploadFileServletTest.multipart("files7Boundary", new String[] {"note", "plan"}, "b.bin", new byte[] {1}));
        assertFalse(HttpFile.uploadFile(chunked, target.getPath()));

        // Neither call above created the target.
        assertFalse(target.exists());
    }
}
