/*
 * The JDBC calls that the H2 stand-ins of this folder for SQL Server procedures share.
 */
package com.welvitix.stubs.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Sql {

    /** Runs an INSERT, UPDATE or DELETE with the values as its parameters; answers the rows changed. */
    static int update(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** The first column of the query's first row as a number, or 0 when it answers no row. */
    static int first(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            ps.close();
        }
    }
}
