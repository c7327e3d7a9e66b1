/*
 * Writes a new SQL definition file into the web root's sql folder while the application runs. It
 * then posts ReloadSqlAction as an admin and checks that SQLComplex returns both new statements
 * and still returns a shipped one. A final request to RecreateProcedureOperate must answer with
 * text naming the procedure it calls.
 */
package com.welvitix.base.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture;
import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ReloadSqlAction: SQL definition files changed after start are loaded again on request. */
public class ReloadSqlActionTest {

    @Test
    public void reloadTakesNewAndChangedDefinitions() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        // This file is not present when the application starts; only the reload request can make
        // its ids known.
        File f = new File(WebAppFixture.webRoot(), "WEB-INF/viewhigh/sql/test-sys-reload.xml");
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                + "<sql id=\"sysTestReload1\"><![CDATA[SELECT 1]]></sql><sql id=\"sysTestReload2\"><![CDATA[SELECT 2]]></sql></root>").getBytes("UTF-8"));

        String answer = c.post("/ReloadSqlAction.viewhigh", "text/xml", "<root></root>").body;
        assertTrue(answer, answer.contains("<msg>操作成功</msg>"));
        // The id in the file is the key SQLComplex.fetch uses, and the CDATA body is returned as
        // written.
        assertEquals("SELECT 1", SQLComplex.fetch("sysTestReload1"));
        assertEquals("SELECT 2", SQLComplex.fetch("sysTestReload2"));
        assertTrue(SQLComplex.fetch("login").startsWith("SELECT u.user_code")); // the shipped ones stay

        // the procedure-recreate request goes to the product's procedure, which only SQL Server holds
        String recreate = c.post("/RecreateProcedureOperate.viewhigh", "text/xml", "<root></root>").body;
        // Compared in lower case, so the check holds whatever case the procedure name has in the
        // answer.
        assertTrue(recreate, recreate.toLowerCase().contains("sysautoprocedurecreatestart"));
    }
}
