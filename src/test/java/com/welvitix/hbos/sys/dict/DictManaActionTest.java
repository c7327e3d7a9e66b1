/*
 * Logs in as admin and posts to DictManaAction twice, once before the dictionary file exists and
 * once after writing it. It expects an empty body the first time and the file's exact content the
 * second time.
 */
package com.welvitix.hbos.sys.dict;

import static org.junit.Assert.assertEquals;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** DictManaAction answers the dictionary page from the fixed path the code names (on this machine relative to the working folder). */
public class DictManaActionTest {

    @Test
    public void answersTheDictionaryFileAndNothingWithoutIt() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        File f = new File("E:/eclipse/workspace/HBOS/ROOT/sys/select.xml");
        assertEquals("", c.post("/DictManaAction.viewhigh", "text/xml", "<root/>").body.trim());
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), "<root><select id='dept'/><select id='emp'/></root>".getBytes("UTF-8"));
            // The answer is the whole file, both select entries, even though the request names
            // only dept.
            assertEquals("<root><select id='dept'/><select id='emp'/></root>",
                    c.post("/DictManaAction.viewhigh", "text/xml", "<root><dict>dept</dict></root>").body.trim());
        } finally {
            f.delete();
            // Where E:/... is a relative path, this walks up to its first element, E:, deleting
            // each folder on the way. File.delete leaves a folder that still holds files, so only
            // folders the test emptied go.
            for (File d = f.getParentFile(); d != null && !d.getPath().equals("E:"); d = d.getParentFile()) d.delete();
            new File("E:").delete();
        }
    }
}
