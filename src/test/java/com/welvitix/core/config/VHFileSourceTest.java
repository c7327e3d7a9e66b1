package com.welvitix.core.config;

import static org.junit.Assert.assertEquals;

import com.welvitix.core.dao.impl.proc.ProcRelationalDaoTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;

/**
 * Writes six files under WEB-INF/viewhigh in a temporary folder and points VHFileSource at that
 * folder through a mock servlet context. It then iterates with a visitor for base folder sql and
 * extension xml, which records each file as parent folder and name. Only the xml files under sql
 * and its subfolder z are visited. d.txt, sqlx/e.xml and dict/f.xml are skipped, and a.xml comes
 * before b.xml although b.xml was written first.
 */
public class VHFileSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iterateWalksTheBaseDirAndItsSubfoldersForTheExtensionOnly() throws Exception {
        File root = tmp.getRoot();
        String[] paths = {"sql/b.xml", "sql/a.xml", "sql/z/c.xml", "sql/d.txt", "sqlx/e.xml", "dict/f.xml"};
        for (int i = 0; i < paths.length; i++) {
            ProcRelationalDaoTest.write(root, "WEB-INF/viewhigh/" + paths[i], "<root/>");
        }
        VHFileSource source = new VHFileSource();
        source.setServletContext(new MockServletContext("file:" + root.getAbsolutePath()));
        final List<String> seen = new ArrayList<String>();

        source.iterate(new VHFileSourceVisitor() {
            public String getBaseDir() {
                return "sql";
            }

            public String getFileExt() {
                return "xml";
            }

            public void accept(File file) {
                seen.add(file.getParentFile().getName() + "/" + file.getName());
            }
        });

        assertEquals("[sql/a.xml, sql/b.xml, z/c.xml]", seen.toString());
    }
}
