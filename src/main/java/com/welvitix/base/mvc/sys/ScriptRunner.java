package com.welvitix.base.mvc.sys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Runs a SQL script on a connection, one batch per delimiter, and commits when the whole script
 * has run. A failing batch rolls back what the script did and is thrown to the caller.
 */
public class ScriptRunner {
	private static Logger log = Logger.getLogger(ScriptRunner.class);

	private Connection conn;
	private String delimiter = ";";
	private boolean fullLineDelimiter = false;

	public ScriptRunner(Connection conn) {
		this.conn = conn;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * true: a batch ends at a line holding only the delimiter (as "go" in T-SQL scripts, in any
	 * case); false: at a line ending with it.
	 */
	public void setFullLineDelimiter(boolean fullLineDelimiter) {
		this.fullLineDelimiter = fullLineDelimiter;
	}

	public void runScript(Reader reader) throws IOException, SQLException {
		BufferedReader in = new BufferedReader(reader);
		StringBuilder batch = new StringBuilder();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String trimmed = line.trim();
				if (fullLineDelimiter ? trimmed.equalsIgnoreCase(delimiter) : trimmed.endsWith(delimiter)) {
					if (!fullLineDelimiter) {
						batch.append(trimmed.substring(0, trimmed.length() - delimiter.length()));
					}
					execute(batch.toString());
					batch.setLength(0);
				} else {
					batch.append(line).append("\n");
				}
			}
			execute(batch.toString());
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		}
	}

	private void execute(String sql) throws SQLException {
		if (sql.trim().length() == 0) {
			return;
		}
		log.debug(sql);
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}
}
