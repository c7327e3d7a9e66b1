/*
 * Stands in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver, removed from Java 8) that the
 * finance export (uploadreport/caizheng DBPramConfigure) names for its Access file: a URL
 * "jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ=<file>" is handed on to the UCanAccess
 * JDBC driver (io.github.spannm:ucanaccess) as "jdbc:ucanaccess://<file>".
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Unlike the real bridge, which opens any ODBC data source through native ODBC, this accepts only
 * URLs carrying DBQ=, passing the path up to the next semicolon to UCanAccess and otherwise
 * throwing SQLException.
 */
public class JdbcOdbcDriver implements Driver {
    private static final String PREFIX = "jdbc:odbc:";

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        int dbq = url.toUpperCase().indexOf("DBQ=");
        if (dbq < 0) {
            throw new SQLException("No DBQ (Access file) in " + url);
        }
        String file = url.substring(dbq + 4);
        int end = file.indexOf(';');
        if (end >= 0) {
            file = file.substring(0, end);
        }
        try {
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("UCanAccess driver not on the class path", e);
        }
        return DriverManager.getConnection("jdbc:ucanaccess://" + file.trim(), info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
