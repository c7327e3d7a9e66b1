/*
 * Stand-in for the SQL Server database (bean "dataSource" under the Spring profile "standin"):
 * an H2 database in MSSQLServer mode. When made it runs every WEB-INF/db/*.sql (the tables the
 * program ships) and then every *.sql of scriptDir (stubs/h2: H2 aliases standing in for the stored
 * procedures). A statement that is one exec/execute procedure call, as the program sends it to
 * SQL Server, is passed to H2 as CALL name(args); every other statement goes to H2 as it is.
 */
package com.welvitix.stubs.h2;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

public class StandInDataSource implements DataSource, ServletContextAware {
    private static Logger log = Logger.getLogger(StandInDataSource.class);

    private static final String ARG = "(?:\\?|N?'(?:[^']|'')*'|[-+]?\\d+(?:\\.\\d+)?|null)";

    private static final Pattern EXEC = Pattern.compile("\\s*exec(?:ute)?\\s+(\"\\w+\"|\\w+)(?:\\s+(" + ARG
            + "(?:\\s*,\\s*" + ARG + ")*))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String url;
    private String scriptDir;
    private File dbDir;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setScriptDir(String scriptDir) {
        this.scriptDir = scriptDir;
    }

    public void setServletContext(ServletContext context) {
        dbDir = new File(context.getRealPath("/WEB-INF/db"));
    }

    public void init() throws SQLException, ClassNotFoundException {
        Class.forName("org.h2.Driver");
        Connection conn = getConnection();
        try {
            runScripts(conn, dbDir);
            runScripts(conn, new File(scriptDir));
            conn.commit();
        } finally {
            conn.close();
        }
    }

    private void runScripts(Connection conn, File dir) throws SQLException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new SQLException("No folder of SQL scripts: " + dir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().toLowerCase().endsWith(".sql")) continue;
            log.info("SQL Server stand-in runs " + files[i].getPath());
            PreparedStatement ps = conn.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'");
            try {
                ps.setString(1, files[i].getAbsolutePath());
                ps.execute();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * "exec name ?, 'a'" gives "CALL name(?, 'a')"; any other statement is returned unchanged.
     */
    static String translate(String sql) {
        Matcher m = EXEC.matcher(sql);
        if (!m.matches()) return sql;
        return "CALL " + m.group(1) + "(" + (m.group(2) == null ? "" : m.group(2)) + ")";
    }

    public Connection getConnection() throws SQLException {
        // Every connection opens as the fixed user sa with a fixed password, whatever credentials
        // the real data source would use.
        return (Connection) translating(DriverManager.getConnection(url, "sa", ""), Connection.class);
    }

    public Connection getConnection(String username, String password) throws SQLException {
        return (Connection) translating(DriverManager.getConnection(url, username, password), Connection.class);
    }

    private static Object translating(final Object target, Class type) {
        return Proxy.newProxyInstance(StandInDataSource.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        if (args != null && args.length > 0 && args[0] instanceof String
                                && (name.startsWith("prepare") || name.startsWith("execute")
                                        || name.equals("addBatch") || name.equals("nativeSQL"))) {
                            args[0] = translate((String) args[0]);
                        }
                        Object result;
                        try {
                            result = method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (name.equals("createStatement")) {
                            return translating(result, Statement.class);
                        }
                        return result;
                    }
                });
    }

    public PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    /**
     * Sets the timeout on DriverManager for the whole JVM, not just for this data source as the
     * DataSource contract describes; getLoginTimeout likewise reads that global value.
     */
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Not a wrapper of " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
