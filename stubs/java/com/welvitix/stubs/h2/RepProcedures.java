/*
 * Stand-in for the SQL Server procedures work_flow_template_save and work_example_fillForm
 * (WEB-INF/db/sqlserver/rep_procedures.sql; stubs/h2/rep.sql makes these H2 aliases), which the
 * workflow definitions work_flow_template_update and work_table_work_example_fillForm of
 * WEB-INF/viewhigh/sql/rep.xml call (hbos/work TemplateAction, FormExampleParse). H2 first calls
 * a function with a "jdbc:columnlist:" connection and unbound arguments to learn its columns.
 */
package com.welvitix.stubs.h2;

import static com.welvitix.stubs.h2.Sql.first;
import static com.welvitix.stubs.h2.Sql.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RepProcedures {

    /**
     * work_flow_template_save: updates the template of that id, or with an empty id stores a new
     * one under the next free id; answers the id.
     */
    public static ResultSet templateSave(Connection conn, String id, String name, String type,
            String modCode, String description, String tableId, String text) throws SQLException {
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) return answer(conn, 0);
        boolean isNew = id == null || id.trim().length() == 0;
        int templateId = isNew ? first(conn, "SELECT COALESCE(MAX(work_template_id), 0) + 1 FROM work_template")
                : Integer.parseInt(id.trim());
        update(conn, isNew ? "INSERT INTO work_template (work_template_name, work_template_type,"
                + " work_template_mod_code, work_template_description, work_table_id, work_template_text,"
                + " work_template_id) VALUES (?, ?, ?, ?, ?, ?, ?)"
                : "UPDATE work_template SET work_template_name = ?, work_template_type = ?,"
                + " work_template_mod_code = ?, work_template_description = ?, work_table_id = ?,"
                + " work_template_text = ? WHERE work_template_id = ?",
                name, type, modCode, description, tableId, text, templateId);
        return answer(conn, templateId);
    }

    private static ResultSet answer(Connection conn, int templateId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT CAST(? AS INT) AS work_template_id");
        ps.setInt(1, templateId);
        return ps.executeQuery();
    }

    /**
     * work_example_fillForm: the rows of view for the where clause, all columns (mode "0") or the
     * listed ones (mode "1").
     */
    public static ResultSet fillForm(Connection conn, String mode, String view, String columns,
            String where) throws SQLException {
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            return conn.createStatement().executeQuery("SELECT 1 AS columnlist WHERE 1 = 0");
        }
        String select = "1".equals(mode) ? columns : "*";
        return conn.createStatement().executeQuery("SELECT " + select + " FROM " + view + " " + where);
    }
}
