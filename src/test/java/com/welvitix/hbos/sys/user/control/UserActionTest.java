/*
 * Logs in as admin and drives the user and user-group actions through XML posts. The module
 * subfunction must answer a list that opens with modules 00 and 02. An update that carries only a
 * code is refused with the submission-data error, ahead of any database work. An unknown
 * subfunction gets the no-such-function error.
 */
package com.welvitix.hbos.sys.user.control;

import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import org.junit.Test;

/**
 * The older permission screens (sys/user, sys/usergroup): the module list and the checks before
 * the database. Their saves are T-SQL batches (#workitem): SQL Server itself.
 */
public class UserActionTest {

    @Test
    public void moduleListAndChecks() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        String modules = c.post("/sys_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>module</subfunction></root>").body;
        // startsWith pins the order: module 00 must come first and module 02 directly after it,
        // with nothing in between.
        assertTrue(modules, modules.startsWith("<root><module id='00' name='系统管理'></module><module id='02' name='账务管理'></module>"));

        // Only user_code is sent, so there is nothing else to save. The answer must be the data
        // error rather than a database failure.
        String empty = c.post("/sys_user_control_UserAction.viewhigh", "text/xml",
                "<root><subfunction>update</subfunction><user_code>u1</user_code></root>").body;
        assertTrue(empty, empty.contains("<error>提交数据错误</error>"));
        empty = c.post("/sys_usergroup_control_UsergroupAction.viewhigh", "text/xml",
                "<root><subfunction>update</subfunction><group_code>g1</group_code></root>").body;
        assertTrue(empty, empty.contains("<error>提交数据错误</error>"));
        assertTrue(c.post("/sys_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>x</subfunction></root>").body
                .contains("<error>无此功能</error>"));
    }
}
