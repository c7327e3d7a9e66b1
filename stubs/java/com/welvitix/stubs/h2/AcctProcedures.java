/*
 * Stand-in for the SQL Server procedures of WEB-INF/db/sqlserver/acct_procedures.sql (stubs/h2/acct.sql
 * makes them H2 aliases), which the accounting definitions of WEB-INF/viewhigh/sql/acct.xml call
 * (acct/reports ReportsAction, budg/func/reports BudgReportsAction, acct/vouch Vouch1Action).
 */
package com.welvitix.stubs.h2;

import static com.welvitix.stubs.h2.Sql.first;
import static com.welvitix.stubs.h2.Sql.update;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AcctProcedures {

    /** acct_reports_define_head: the report's head replaced, its cells removed. */
    public static int reportsDefineHead(Connection conn, String mod, String year, String code, String headNum,
            String rows, String cols) throws SQLException {
        update(conn, "DELETE FROM acct_reports_cell WHERE mod_code = ? AND acct_year = ? AND report_code = ?", mod, year, code);
        update(conn, "DELETE FROM acct_reports WHERE mod_code = ? AND acct_year = ? AND report_code = ?", mod, year, code);
        return update(conn, "INSERT INTO acct_reports (mod_code, acct_year, report_code, head_num, report_row, report_col)"
                + " VALUES (?, ?, ?, ?, ?, ?)", mod, year, code, headNum, rows, cols);
    }

    /** acct_reports_define_cells: the records of the request XML stored as cells of its report. */
    public static int reportsDefineCells(Connection conn, String mod, String xml) throws SQLException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new SQLException("XML parsing error: " + e.getMessage(), e);
        }
        NodeList records = root.getElementsByTagName("record");
        int n = 0;
        for (int i = 0; i < records.getLength(); i++) {
            Element r = (Element) records.item(i);
            n += update(conn, "INSERT INTO acct_reports_cell (mod_code, acct_year, report_code, row_no, col_no, cell_text,"
                    + " cell_type, row_span, col_span, cell_style) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", mod,
                    root.getAttribute("acct_year"), root.getAttribute("report_code"), text(r, "row_no"), text(r, "col_no"),
                    text(r, "cell_text"), text(r, "cell_type"), text(r, "row_span"), text(r, "col_span"), text(r, "cell_style"));
        }
        return n;
    }

    /** acct_reports_cells: one row per report row, five columns per column number. */
    public static ResultSet reportsCells(Connection conn, String mod, String year, String code) throws SQLException {
        int cols = 0;
        PreparedStatement ps = conn.prepareStatement("SELECT MAX(col_no) FROM acct_reports_cell WHERE mod_code = ?"
                + " AND acct_year = ? AND report_code = ?");
        try {
            ps.setString(1, mod);
            ps.setString(2, year);
            ps.setString(3, code);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) cols = rs.getInt(1);
        } finally {
            ps.close();
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 1; i <= cols; i++) {
            String c = "col_no = " + i + " THEN ";
            sql.append(i > 1 ? ", " : "").append("MAX(CASE WHEN ").append(c).append("cell_text END) AS text").append(i)
                    .append(", MAX(CASE WHEN ").append(c).append("cell_type END) AS type").append(i)
                    .append(", MAX(CASE WHEN ").append(c).append("row_span END) AS rowspan").append(i)
                    .append(", MAX(CASE WHEN ").append(c).append("col_span END) AS colspan").append(i)
                    .append(", MAX(CASE WHEN ").append(c).append("cell_style END) AS style").append(i);
        }
        if (cols == 0) sql.append("1 AS none FROM acct_reports_cell WHERE 1 = 0 AND ");
        else sql.append(" FROM acct_reports_cell WHERE ");
        sql.append("mod_code = ? AND acct_year = ? AND report_code = ? GROUP BY row_no ORDER BY row_no");
        PreparedStatement q = conn.prepareStatement(sql.toString());
        q.setString(1, mod);
        q.setString(2, year);
        q.setString(3, code);
        return q.executeQuery();
    }

    /** acct_vouch_insert: a new voucher of the date's month, numbered after the month's last. */
    public static ResultSet vouchInsert(Connection conn, String date, String billNum, String maker) throws SQLException {
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) return answer(conn, "vouch_id", 0, "vouch_no", 0);
        String y = date.substring(0, 4), m = date.substring(5, 7);
        int id = first(conn, "SELECT COALESCE(MAX(vouch_id), 0) + 1 FROM acct_vouch");
        int no = first(conn, "SELECT COALESCE(MAX(vouch_no), 0) + 1 FROM acct_vouch WHERE acct_year = ? AND acct_month = ?", y, m);
        update(conn, "INSERT INTO acct_vouch (vouch_id, acct_year, acct_month, vouch_no, vouch_date, vouch_bill_num, maker)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", id, y, m, no, date, number(billNum), maker);
        return answer(conn, "vouch_id", id, "vouch_no", no);
    }

    /** acct_vouch_save: an unchecked voucher's head updated and its rows removed. */
    public static int vouchSave(Connection conn, String id, String billNum, String date, String maker) throws SQLException {
        if (first(conn, "SELECT COUNT(*) FROM acct_vouch WHERE vouch_id = ? AND is_check = 1", id) > 0) {
            throw new SQLException("凭证已审核，不能修改");
        }
        update(conn, "UPDATE acct_vouch SET vouch_bill_num = ?, vouch_date = ?, acct_year = ?, acct_month = ?, maker = ?"
                + " WHERE vouch_id = ?", number(billNum), date, date.substring(0, 4), date.substring(5, 7), maker, id);
        return update(conn, "DELETE FROM acct_vouch_detail WHERE vouch_id = ?", id);
    }

    /** acct_vouch_template_save: a new template, or with cover "1" the existing one emptied. */
    public static ResultSet templateSave(Connection conn, String year, String name, String cover) throws SQLException {
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) return answer(conn, "template_id", 0, null, 0);
        int id = first(conn, "SELECT COALESCE(MAX(template_id), 0) FROM acct_vouch_template WHERE template_year = ?"
                + " AND template_name = ?", year, name);
        if (id > 0 && !"1".equals(cover)) throw new SQLException("凭证模板已存在");
        if (id == 0) {
            id = first(conn, "SELECT COALESCE(MAX(template_id), 0) + 1 FROM acct_vouch_template");
            update(conn, "INSERT INTO acct_vouch_template (template_id, template_year, template_name) VALUES (?, ?, ?)",
                    id, year, name);
        } else {
            update(conn, "DELETE FROM acct_vouch_template_detail WHERE template_id = ?", id);
        }
        return answer(conn, "template_id", id, null, 0);
    }

    private static Integer number(String s) {
        return s == null || s.trim().length() == 0 ? Integer.valueOf(0) : Integer.valueOf(s.trim());
    }

    private static ResultSet answer(Connection conn, String name1, int value1, String name2, int value2) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT CAST(? AS INT) AS " + name1
                + (name2 == null ? "" : ", CAST(? AS INT) AS " + name2));
        ps.setInt(1, value1);
        if (name2 != null) ps.setInt(2, value2);
        return ps.executeQuery();
    }

    private static String text(Element r, String name) {
        NodeList l = r.getElementsByTagName(name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
