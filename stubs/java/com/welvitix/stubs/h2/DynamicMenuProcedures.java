/*
 * Stand-in for the SQL Server stored procedure sysDynamicMenu_actions (stubs/h2/dynamic_menu.sql
 * makes it an H2 alias), which ActionServlet.initActionConfigs calls at start.
 */
package com.welvitix.stubs.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DynamicMenuProcedures {

    /**
     * sysDynamicMenu_actions @cbcs: the action name and class of every perm of the dynamic menus
     * (sys_dynamic_menu) that names a class; "1" gives those of the budget system (menu path
     * under "cbcs/"), any other value those of the main system.
     */
    public static ResultSet actions(Connection conn, String cbcs) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT perm_name, perm_type FROM sys_dynamic_menu"
                + " WHERE perm_type <> '' AND CASE WHEN menu_path LIKE 'cbcs/%' THEN '1' ELSE '0' END = ?");
        ps.setString(1, "1".equals(cbcs) ? "1" : "0");
        return ps.executeQuery();
    }
}
