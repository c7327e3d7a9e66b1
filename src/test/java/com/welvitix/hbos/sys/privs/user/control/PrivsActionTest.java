/*
 * Saves and reads permission trees for user pu1 and group pg1, both seeded once with id 201,
 * through UserAction and UserGroupAction with subfunction update or tree. In these tests,
 * mode_name or module 02 works on rows with modu acct. A save keeps perms flagged true as rows and
 * removes those flagged false. A tree marks each perm true or false from stored rows, and a user's
 * tree also counts the rights of the user's group. Budget-system modules store perm ids with the
 * module prefix and show them without it.
 */
package com.welvitix.hbos.sys.privs.user.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Saving and showing the permission tree of a user (sys/privs UserAction) and of a group (UserGroupAction). */
public class PrivsActionTest {

    private static JdbcTemplate db;

    @BeforeClass
    public static void seed() throws Exception {
        db = SysTestSession.db();
        db.update("INSERT INTO sys_group (group_id, group_code, group_name) VALUES (201, 'pg1', N'会计组')");
        db.update("INSERT INTO sys_user (user_id, user_code, user_name, group_id) VALUES (201, 'pu1', N'李四', 201)");
    }

    /**
     * Wraps the perms in a single menu_node and page, the shape that update reads.
     */
    private static String tree(String perms) {
        return "<menu_node name='凭证'><page name='凭证'>" + perms + "</page></menu_node>";
    }

    @Test
    public void userPermissionsAreSavedForTheCopyAndShownInTheTree() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        // Seeded so that the false flag for acctVouchSave in the save below can be seen removing
        // it.
        db.update("INSERT INTO sys_user_perm (user_id, perm_id, modu, comp_code, copy_code) VALUES (201, 'acctVouchSave', 'acct', 'p01', '001')");

        // The user code is sent as PU1 in upper case and must still find user pu1.
        String saved = c.post("/sys_privs_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>update</subfunction>"
                + "<user_code>PU1</user_code><comp_code>p01</comp_code><copy_code>001</copy_code><is_cbcs>false</is_cbcs><mode_name>02</mode_name>"
                + tree("<perm name='acctVouchInsert' flag='true'/><perm name='acctVouchPrint' flag='true'/><perm name='acctVouchSave' flag='false'/>")
                + "</root>").body;
        assertTrue(saved, saved.contains("<msg>保存成功</msg>"));
        List<String> rows = db.queryForList("SELECT perm_id FROM sys_user_perm WHERE user_id = 201 AND modu = 'acct'"
                + " AND comp_code = 'p01' AND copy_code = '001' ORDER BY perm_id", String.class);
        // Only the two true flags remain, in perm_id order.
        assertEquals("[acctVouchInsert, acctVouchPrint]", rows.toString());

        // A group right added after the save must appear in the user's tree through group 201.
        db.update("INSERT INTO sys_group_perm (group_id, perm_id, modu, comp_code, copy_code) VALUES (201, 'acctVouchMake', 'acct', 'p01', '001')");
        String xml = c.post("/sys_privs_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>tree</subfunction>"
                + "<user_code>pu1</user_code><comp_code>p01</comp_code><copy_code>001</copy_code><user_id>201</user_id><module>02</module></root>").body;
        assertTrue(xml, xml.contains("flag='true' name='acctVouchInsert'") && xml.contains("flag='true' name='acctVouchPrint'"));
        assertTrue(xml, xml.contains("flag='true' name='acctVouchMake'")); // the user's group's
        assertTrue(xml, xml.contains("flag='false' name='acctVouchSave'"));
    }

    @Test
    public void groupPermissionsAreSavedForTheUnitAndShownInTheTree() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        db.update("INSERT INTO sys_group_perm (group_id, perm_id, modu, comp_code, copy_code) VALUES (201, 'acctVouchMake', 'acct', 'p02', '001')");
        // copy_code 0 for a group stands for no copy, which is stored as NULL, as the count below
        // checks.
        String saved = c.post("/sys_privs_usergroup_control_UserGroupAction.viewhigh", "text/xml", "<root><subfunction>update</subfunction>"
                + "<group_code>pg1</group_code><comp_code>p02</comp_code><copy_code>0</copy_code><is_cbcs>false</is_cbcs><mode_name>02</mode_name>"
                + tree("<perm name='acctVouchInsert' flag='true'/><perm name='acctVouchPrint' flag='true'/>") + "</root>").body;
        assertTrue(saved, saved.contains("<msg>修改成功</msg>"));
        // Both true flags of the tree are stored for unit p02 with copy_code NULL.
        assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM sys_group_perm WHERE group_id = 201 AND modu = 'acct'"
                + " AND comp_code = 'p02' AND copy_code IS NULL", Integer.class).intValue());
        // the account's own rights, not on this tree, stay
        assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM sys_group_perm WHERE group_id = 201 AND copy_code = '001'", Integer.class).intValue());

        // acctVouchSave is not stored for the group, so the tree flags it false.
        String xml = c.post("/sys_privs_usergroup_control_UserGroupAction.viewhigh", "text/xml", "<root><subfunction>tree</subfunction>"
                + "<group_code>pg1</group_code><comp_code>p02</comp_code><copy_code>0</copy_code><module>02</module></root>").body;
        assertTrue(xml, xml.contains("flag='true' name='acctVouchInsert'") && xml.contains("flag='false' name='acctVouchSave'"));
    }

    @Test
    public void treeOfABudgetSystemModuleBindsItsTwoValues() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        // The stored perm_id carries the module prefix: cbcs_systest_a is shown in the tree as
        // systest_a.
        db.update("INSERT INTO sys_user_perm (user_id, perm_id, modu) VALUES (201, 'cbcs_systest_a', 'cbcs_systest')");
        String xml = c.post("/sys_privs_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>tree</subfunction>"
                + "<user_code>pu1</user_code><comp_code>p01</comp_code><copy_code>001</copy_code><module>cbcs_systest</module></root>").body;
        assertTrue(xml, xml.contains("flag='true' name='systest_a'") && xml.contains("flag='false' name='systest_b'"));

        // In the group's tree only b, the group's own right, is true; a, the user's right, is
        // false.
        db.update("INSERT INTO sys_group_perm (group_id, perm_id, modu) VALUES (201, 'cbcs_systest_b', 'cbcs_systest')");
        xml = c.post("/sys_privs_usergroup_control_UserGroupAction.viewhigh", "text/xml", "<root><subfunction>tree</subfunction>"
                + "<group_code>pg1</group_code><comp_code>p01</comp_code><copy_code>001</copy_code><module>cbcs_systest</module></root>").body;
        assertTrue(xml, xml.contains("flag='false' name='systest_a'") && xml.contains("flag='true' name='systest_b'"));
    }

    @Test
    public void aTreeWithoutPermissionsIsRefused() throws Exception {
        Client c = SysTestSession.login("admin", true, "", "");
        // An update without a tree is refused with an error, and an unknown subfunction gets a
        // different error.
        String answer = c.post("/sys_privs_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>update</subfunction>"
                + "<user_code>pu1</user_code><comp_code>0</comp_code><copy_code>0</copy_code><is_cbcs>false</is_cbcs><mode_name>00</mode_name></root>").body;
        assertTrue(answer, answer.contains("<error>提交数据错误</error>"));
        answer = c.post("/sys_privs_user_control_UserAction.viewhigh", "text/xml", "<root><subfunction>x</subfunction></root>").body;
        assertTrue(answer, answer.contains("<error>无此功能</error>"));
    }
}
