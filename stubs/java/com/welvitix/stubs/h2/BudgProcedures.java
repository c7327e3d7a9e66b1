/*
 * Stand-in for the SQL Server database function dbo.ven_bill_no (stubs/h2/budg.sql makes it an H2
 * alias), which the vendor bid document upload (hbos/ven/ipb/proj/UploadFile) calls for the code
 * of a new bid.
 */
package com.welvitix.stubs.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BudgProcedures {

    /**
     * dbo.ven_bill_no(@type, @yearmonth): the next bid code of that type and month, the type and
     * the month followed by a four-digit number one above the highest code of ven_ipb that starts
     * with them.
     */
    public static String venBillNo(Connection conn, String type, String yearmonth) throws SQLException {
        String prefix = type + yearmonth;
        PreparedStatement ps = conn.prepareStatement("SELECT MAX(ven_ipb_code) FROM ven_ipb"
                + " WHERE ven_ipb_code LIKE ? AND LENGTH(ven_ipb_code) = ?");
        try {
            ps.setString(1, prefix + "%");
            ps.setInt(2, prefix.length() + 4);
            ResultSet rs = ps.executeQuery();
            String max = rs.next() ? rs.getString(1) : null;
            int next = max == null ? 1 : Integer.parseInt(max.substring(prefix.length())) + 1;
            String no = "000" + next;
            return prefix + no.substring(no.length() - 4);
        } finally {
            ps.close();
        }
    }
}
