/*
 * Stand-in for the SQL Server stored procedure hr_photoBatchUpdate (stubs/h2/hr.sql makes it an H2
 * alias), which the photo definitions of WEB-INF/viewhigh/sql/hr.xml call for the HR photo batch
 * import (hbos/hr ZipAction, ZipTalentAction, ZipPersonAction, ZipTitleEmpAction).
 */
package com.welvitix.stubs.h2;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HrProcedures {

    /**
     * hr_photoBatchUpdate @pics, @table, @column, @key, @comp_code, @copy_code, @acct_year: for each
     * &lt;tr&gt; of @pics sets @column of @table to the picture path (td1) on the rows whose @key is
     * td2, within the unit, account set and year where these are given; answers the rows changed.
     */
    public static int photoBatchUpdate(Connection conn, String pics, String table, String column, String key,
            String compCode, String copyCode, String acctYear) throws Exception {
        String sql = "UPDATE " + quote(table) + " SET " + quote(column) + " = ? WHERE " + quote(key) + " = ?"
                + (compCode == null ? "" : " AND comp_code = ?") + (copyCode == null ? "" : " AND copy_code = ?")
                + (acctYear == null ? "" : " AND acct_year = ?");
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(pics))).getElementsByTagName("tr");
        int changed = 0;
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < rows.getLength(); i++) {
                Element tr = (Element) rows.item(i);
                int p = 1;
                ps.setString(p++, tr.getElementsByTagName("td1").item(0).getTextContent());
                ps.setString(p++, tr.getElementsByTagName("td2").item(0).getTextContent());
                for (String v : new String[] { compCode, copyCode, acctYear }) {
                    if (v != null) ps.setString(p++, v);
                }
                changed += ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
        return changed;
    }

    private static String quote(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
