/*
 * Seeds item definitions and item rows straight through JdbcTemplate, logs in as admin for unit
 * a01 and posts XML requests to AdditiveItemsAction. The first requests each leave out a
 * parameter; later ones list the items and delete one. Each answer body is matched as text, and
 * the delete is checked again in the table itself.
 */
package com.welvitix.hbos.sys.assistantItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitix.base.mvc.control.WebAppFixture.Client;
import com.welvitix.hbos.sys.SysTestSession;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * AdditiveItemsAction: the checks before the database, the item list of a unit and type, deleting
 * an item code. Query and save build T-SQL (convert, declare @): SQL Server itself.
 */
public class AdditiveItemsActionTest {

    @Test
    public void checksThenListAndDelete() throws Exception {
        JdbcTemplate db = SysTestSession.db();
        // Unit a02 gets a definition of the same type, so the list below can show that only a01's
        // rows come back.
        db.update("INSERT INTO sys_additive_define (comp_code, additive_type, item_index, item_name, item_type, temp_index) VALUES "
                + "('a01', 'dept', 2, N'电话', 'C', 1), ('a01', 'dept', 1, N'地址', 'C', 2), ('a02', 'dept', 1, N'其他', 'C', 1)");
        db.update("INSERT INTO sys_additive_items (comp_code, additive_type, item_code, item1) VALUES ('a01', 'dept', '0101', N'一楼'), ('a01', 'dept', '0102', N'二楼')");
        Client c = SysTestSession.login("admin", true, "a01", "001");

        // Each of these three requests lacks one value (additive_type, comp_code, or for query an
        // item_code) and is expected to stop with its own error element.
        assertTrue(c.post("/AdditiveItemsAction.viewhigh?action=load&comp_code=a01", "text/xml", "<root/>").body
                .contains("<error>未指定对应附加项的类型</error>"));
        assertTrue(c.post("/AdditiveItemsAction.viewhigh?action=load&additive_type=dept", "text/xml", "<root/>").body
                .contains("<error>未指定单位</error>"));
        assertTrue(c.post("/AdditiveItemsAction.viewhigh?action=query&additive_type=dept&comp_code=a01", "text/xml", "<root/>").body
                .contains("<error>错误的代码</error>"));

        String list = c.post("/AdditiveItemsAction.viewhigh?action=load&additive_type=dept&comp_code=a01", "text/xml", "<root/>").body;
        // Rows come in temp_index order, not item_index order: 电话 has temp_index 1 and item_index
        // 2, so it leads and its third cell reads 2.
        assertTrue(list, list.contains("<tbody><tr><td>电话</td><td>C</td><td>2</td></tr><tr><td>地址</td><td>C</td><td>1</td></tr></tbody>"));

        String del = c.post("/AdditiveItemsAction.viewhigh?action=delete&additive_type=dept&comp_code=a01&item_code=0101", "text/xml", "<root/>").body;
        assertTrue(del, del.contains("<msg>操作成功</msg>"));
        // Only 0101 was named, so 0102 of the same unit and type is expected to remain.
        assertEquals("[0102]", db.queryForList("SELECT item_code FROM sys_additive_items WHERE comp_code = 'a01'", String.class).toString());
    }
}
