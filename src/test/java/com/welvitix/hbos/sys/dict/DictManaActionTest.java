/*
 * Checks that DictManaAction answers the content of sys/select.xml under the web root unchanged,
 * and an empty body when that file is absent. The file is written only for the second request and
 * deleted in finally so later tests see it absent again.
 */
package com.welvitix.hbos.sys.dict;

import static org.junit.Assert.assertEquals;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** DictManaAction answers the dictionary page sys/select.xml of the web application. */
public class DictManaActionTest {

    @Test
    public void answersTheDictionaryFileAndNothingWithoutIt() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        File f = new File(WebAppFixture.webRoot(), "sys/select.xml");
        // This first request assumes that no sys/select.xml exists under the web root yet.
        assertEquals("", c.post("/DictManaAction.viewhigh", "text/xml", "<root/>").body.trim());
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), "<root><select id='dept'/><select id='emp'/></root>".getBytes("UTF-8"));
            // The answer equals the whole file, whatever dict the request names.
            assertEquals("<root><select id='dept'/><select id='emp'/></root>",
                    c.post("/DictManaAction.viewhigh", "text/xml", "<root><dict>dept</dict></root>").body.trim());
        } finally {
            f.delete();
        }
    }
}
