/*
 * Runs one SQL statement at a time on a JDBC connection, binds its parameters by their Java type
 * and copies any result set into memory before the statement is closed. init validates a row
 * window, executes the statement, finds the first result set, reads column names and turns the
 * kept rows into either nested hashtables or an XML string; prepareResultArray then flattens the
 * hashtables into strings. Rows, counts, column names and flags live in instance fields that each
 * call overwrites, so one instance serves one query at a time and getters read the latest run. The
 * batch methods must be called in order: initBatch, addBatch for each statement, then
 * executeBatch, which runs the stored statements one by one on a single connection.
 */
package com.welvitix.base.sql;

import com.welvitix.base.util.VHDate;
import com.welvitix.core.utils.XmlUtils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Options such as saveNullState, saveBlank, setBuildXml, setBuildRaw and setUpdateSQL must be set
 * before init, because they are read while the rows are copied.
 */
public class SQLFetcher {

	/**
	 * Set by the one-argument constructor or by executeBatch; init refuses to run while it is
	 * null.
	 */
	private Connection con = null;

	private static Logger log = Logger.getLogger(SQLFetcher.class);

	private ResultSet rs;

	private PreparedStatement ps;

	private PreparedStatement psBatch;

	private Vector vectorBatch;

	private int countBatch;

	private int[] updateCountBatch;

	/**
	 * Flattened copy of resultHashtable, indexed from 0 by row and by column.
	 */
	private String[][] resultArray;

	/**
	 * Maps a 1-based Integer row key to a Hashtable that maps a 1-based Integer column key to the
	 * cell value.
	 */
	private Hashtable resultHashtable;

	private int totalColumn;

	private String[] colNameArr;

	/**
	 * Rows read minus header rows; reset to -1 at the start of each init and set only when a
	 * result set is read.
	 */
	private int resultSetCount = -1;

	private int updateCount = -1;

	/**
	 * When true, SQL NULLs in numeric columns become typed zeros; saveNullState turns it off so
	 * every NULL becomes an empty string.
	 */
	private boolean nullNumber2Zero = true;

	/**
	 * When true, cell strings keep their surrounding spaces instead of being trimmed.
	 */
	private boolean blank_flag = false;

	/**
	 * When true, init skips reading the result set even when the statement returns one.
	 */
	private boolean updateSQL = false;

	private Document dataDoc = null;

	/**
	 * Switches row copying from hashtables to the XML text in _buildXmlSb.
	 */
	private boolean _buildXml = false;
	
	/**
	 * In XML mode, uses each column name as the cell tag instead of td.
	 */
	private boolean buildRaw = false;

	private StringBuffer _buildXmlSb = null;

	public SQLFetcher(Connection conn) throws IllegalArgumentException {
		con = conn;

		if (con == null) {
			throw new IllegalArgumentException("数据库连接为空");
		}
	}

	/**
	 * Leaves con null, so this instance can run init only after a connection has been supplied
	 * elsewhere; executeBatch can take one as its argument.
	 */
	public SQLFetcher() {
	}
	
	public void setBuildXml(boolean build) {
		_buildXml = build;
	}

	/**
	 * _buildXmlSb is created only when a query has been read in XML mode, so this is meant for use
	 * after such an init.
	 */
	public String getBuildedXmlString() {
		return _buildXmlSb.toString();
	}


	public String[] getAllColumnName() {
		return colNameArr;
	}

	/**
	 * Column numbers are 1-based: index must be from 1 to totalColumn, which is set by the last
	 * result set read.
	 */
	public String getColumnName(int index) throws SQLException,
			IllegalArgumentException {

		String colname = "";
		if ((index > 0) && (index <= totalColumn)) {
			if (colNameArr == null) {
				throw new IllegalStateException("查询到的数据库的列名为空");
			} else {
				colname = colNameArr[index - 1];
			}
		} else {
			throw new IllegalArgumentException("输入的列号超出边界");
		}

		return colname;

	}


	public String[][] getResultAsArray() {
		if (_buildXml) {
			// An empty result builds "<tbody>" plus "</tbody>", which is exactly 15 characters, so
			// a longer buffer means at least one row was written; the caller then gets a marker
			// array instead of the data.
			if (_buildXmlSb.length() > 15) {
				return new String[][] { { "notUse", "Error" } };
			} else {
				return (String[][]) null;
			}
		} else
			return resultArray;

	}

	public Hashtable getResultAsHashtable() {
		return resultHashtable;
	}

	public int getTotalColumn() {
		return totalColumn;
	}

	public int getTotalResultSet() {
		return resultSetCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public int[] getUpdateCountForBatch() {

		return updateCountBatch;

	}

	public Document getRoot() {
		return dataDoc;
	}

	/**
	 * Gets the SQL text from SQLComplex.fetch for the id, then runs it with no row window and no
	 * header rows.
	 */
	public void exec(String id, Vector sqlvector) throws SQLException,
			IllegalArgumentException, IllegalStateException {

		String sql;
		sql = SQLComplex.fetch(id);
		init(sql, sqlvector, 1, -1, 0);

	}

	/**
	 * Borrows a pooled connection, binds each string as a String parameter and commits before
	 * returning the rows; the finally block hands the connection back even when the query fails.
	 */
	public static String[][] execute(String sql, String[] params)
			throws SQLException {
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			Vector v = new Vector();
			for (int i = 0; i < params.length; i++) {
				v.add(params[i]);
			}
			sf.init(sql, v);
			conn.commit();
			return sf.getResultAsArray();
		} finally {
			ConnectionPool.release(conn);
		}
	}

	public void init(String sql, Vector sqlvector) throws SQLException,
			IllegalArgumentException, IllegalStateException {
		init(sql, sqlvector, 1, -1);
	}

	public void init(String sql, Vector sqlvector, int from, int to)
			throws SQLException, IllegalArgumentException, IllegalStateException {
		init(sql, sqlvector, from, to, 0);
	}

	/**
	 * from is the 1-based first data row to keep and to the last, with -1 meaning no upper limit;
	 * headRows leading rows are kept in addition only when from is 1.
	 */
	public void init(String sql, Vector sqlvector, int from, int to,
			int headRows) throws SQLException, IllegalArgumentException,
			IllegalStateException {
		// Accepts from of 1 or more and to of at least from unless to is -1; for example from 3,
		// to 2 is rejected, and to of 0 or below -1 is rejected by the next check.
		if (from <= 0 || (from > to && to != -1)) {
			log.error("from 参数不合法");
			throw new IllegalArgumentException("from 参数不合法");
		}
		if ((to < -1) || (to == 0)) {
			log.error("to 参数不合法");
			throw new IllegalArgumentException("to 参数不合法");
		}

		resultSetCount = -1;
		String sqlstr = sql;
		if (con == null) {
			throw new IllegalStateException("请首先调用SQLFetcher(Connection conn)构造函数");
		}

		try {
			// Because this is inside the try, the IllegalArgumentException raised here is caught
			// by the general handler below and reaches the caller as an IllegalStateException.
			if (sqlstr == null || sqlstr.trim().length() == 0) {
				log.error("SQL语句为空");
				throw new IllegalArgumentException("SQL语句为空");
			}
			ps = con.prepareStatement(sqlstr);
			log.info(sqlstr);
			if (sqlvector != null) {
				log.info("sqlvector: " + sqlvector);
				setSqlParam(sqlvector, ps);
			}

			// execute returns false when the first result is an update count; the loop then steps
			// through the later results until it finds a result set or runs out of results.
			boolean exeok = ps.execute();
			updateCount = ps.getUpdateCount();
			if (!exeok) {
				rs = null;
				while (true) {
					if (ps.getMoreResults() || (ps.getUpdateCount() != -1)) {
						rs = ps.getResultSet();
						if (rs != null)
						{
							this.updateCount = ps.getUpdateCount();
							break;
						}
					} else {
						break;
					}
				}
				// rs may still be null here; the row copy then yields an empty hashtable and the
				// array is null.
				prepareColumnName();
				resultHashtable = prepareResultHashtable(from, to, headRows);
				resultArray = prepareResultArray();
				return;
			} else {
				// When the first result is a result set the update count is normally -1, so rows
				// are read unless setUpdateSQL(true) asked to skip them.
				if ((updateCount < 0) && !updateSQL) {
					rs = ps.getResultSet();
					prepareColumnName();
					resultHashtable = prepareResultHashtable(from, to,
							headRows);
					resultArray = prepareResultArray();
				}
			}
		} catch (SQLException e) {
			log.error(e.toString());
			throw e;
		} catch (Exception ex) {
			log.error("Wrong " + ex);
			throw new IllegalStateException("运行状态错误" + ex);
		} finally {
			// Closing the statement also closes its result set, which is why every row has already
			// been copied into fields before this point.
			if (ps != null) {
				ps.close();
				ps = null;
			}
		}
	}

	/**
	 * Fills colNameArr and totalColumn from the current result set's metadata; when rs is null
	 * both keep their earlier values.
	 */
	private void prepareColumnName() throws SQLException {
		ResultSetMetaData md = null;

		if (rs != null) {
			try {
				md = rs.getMetaData();
				totalColumn = md.getColumnCount();
				this.colNameArr = new String[totalColumn];
				for (int i = 1; i <= totalColumn; i++) {
					colNameArr[i - 1] = md.getColumnName(i);
				}
			} catch (SQLException e) {
				System.err.println("取列名错误" + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Builds a row-by-column string array from resultHashtable, taking the column count from row 1
	 * and reading row keys 1..size in order.
	 */
	private String[][] prepareResultArray() {
		String[][] resultstr = (String[][]) null;
		Object obj = null;
		int i = 0, j = 0, row = 0, col = 0;
		Integer ll = null;
		Hashtable ht = null;
		Hashtable rowht = null;
		ht = getResultAsHashtable();

		if (ht != null) {
			row = ht.size();
			if (row > 0) {

				ll = new Integer(1);
				rowht = (Hashtable) ht.get(ll);

				col = rowht.size();
				resultstr = new String[row][col];
			}
			for (i = 1; i <= row; i++) {
				ll = new Integer(i);
				rowht = (Hashtable) ht.get(ll);
				for (j = 1; j <= col; j++) {
					ll = new Integer(j);
					obj = rowht.get(ll);
					if (blank_flag) {
						// String.valueOf turns each stored value, including typed zeros, into
						// text, so a NUMERIC null with zero-filling on ends up as "0".
						resultstr[i - 1][j - 1] = String.valueOf(obj);
					} else {
						resultstr[i - 1][j - 1] = String.valueOf(obj).trim();
					}
				}
			}
		}
		return resultstr;
	}

	public void saveNullState() {
		this.nullNumber2Zero = false;
	}

	public void saveBlank() {
		this.blank_flag = true;
	}

	/**
	 * Walks every row of rs but keeps only those inside the window, writing each kept row either
	 * into a new hashtable or as a tr element in _buildXmlSb.
	 */
	private Hashtable prepareResultHashtable(int from, int to, int headRows)
			throws SQLException {
		Hashtable ht = null, rowht = null;
		Object obj = null;
		Integer iobj = null;
		StringBuffer pkSb = null;
		StringBuffer tdSb = null;
		if (_buildXml) {
			_buildXmlSb = new StringBuffer();
			_buildXmlSb.append("<tbody>");
		} else {
			ht = new Hashtable();
		}
		if (rs != null) {
			int columnCount = rs.getMetaData().getColumnCount();
			String[] pkF = new String[columnCount];
			String[] columnName = new String[columnCount];
			int[] isNumber = new int[columnCount + 1];
			int[] columnTypes = new int[columnCount + 1];
			// Column types and XML tag names are recorded only inside this loop, so they are
			// filled only while zero-filling is on.
			if (nullNumber2Zero) {
				for (int k = 1; k <= columnCount; k++) {
					int columnType = rs.getMetaData().getColumnType(k);
					columnTypes[k] = columnType;
					if ((columnType == Types.DECIMAL)
							|| (columnType == Types.INTEGER)
							|| (columnType == Types.DOUBLE)
							|| (columnType == Types.REAL)
							|| (columnType == Types.NUMERIC)
							|| (columnType == Types.FLOAT)
							|| (columnType == Types.SMALLINT)
							|| (columnType == Types.TINYINT)
							|| (columnType == Types.BIGINT)) {
						isNumber[k] = 1;
					}
					if (_buildXml) {
						String fn = rs.getMetaData().getColumnName(k);
						// A column whose name starts with an underscore goes into the row's pk
						// element, tagged with its name minus the underscore; other columns become
						// cells, with an empty name falling back to td.
						if (!(fn == null || fn.length() <= 0)
								&& fn.startsWith("_")) {
							pkF[k - 1] = colNameArr[k - 1].substring(1);
							columnName[k - 1] = null;
						} else {
							if (fn == null || "".equals(fn))
								fn = "td";
							columnName[k - 1] = fn;
							pkF[k - 1] = null;
						}
					}
				}
			}
			try {
				int i = 0, j = 0;

				while (rs.next()) {
					i++;
					// For example from 3, to 5, headRows 1 keeps rows 4 to 6; from 1, to 3,
					// headRows 2 keeps the two header rows plus rows 3 to 5.
					if ((from == 1 && i <= headRows)
							|| (i >= from + headRows && (to == -1 || i <= to
									+ headRows))) {
						if (_buildXml) {
							_buildXmlSb.append("<tr>");
							pkSb = new StringBuffer();
							tdSb = new StringBuffer();
							pkSb.append("<pk>");
						} else {
							rowht = new Hashtable();
						}

						for (j = 1; j <= columnCount; j++) {

							obj = rs.getObject(j);

							iobj = new Integer(j);

							if (obj == null) {
								if (nullNumber2Zero) {
									if (isNumber[j] != 1) {
										obj = "";
									} else {
										// Each numeric type gets a zero of its usual Java class,
										// while an INTEGER NULL becomes an empty string.
										switch (columnTypes[j]) {
										case Types.BIGINT:
											obj = new Long("0");
											break;
										case Types.DECIMAL:
											obj = new BigDecimal("0");
											break;
										case Types.DOUBLE:
											obj = new Double("0");
											break;
										case Types.FLOAT:
											obj = new Double("0");
											break;
										case Types.INTEGER:
											obj = "";
											break;
										case Types.NUMERIC:
											obj = new BigDecimal("0");
											break;
										case Types.REAL:
											obj = new Float("0");
											break;
										case Types.SMALLINT:
											obj = new Short("0");
											break;
										case Types.TINYINT:
											obj = new Byte("0");
											break;
										}
									}
								} else {
									obj = "";
								}
							} else {
								switch (columnTypes[j]) {
								case Types.BIT:
									// BIT values that come back as Boolean true are stored as byte
									// 1 and any other BIT value as byte 0.
									obj = obj.equals(new Boolean(true)) ? new Byte(
											"1")
											: new Byte("0");
									break;
								}
							}
							if (_buildXml) {
								if (pkF[j - 1] == null) {
									if(buildRaw){
										tdSb.append("<").append(columnName[j - 1]).append(">").append(XmlUtils.xmlEscape(obj.toString()))
											.append("</").append(columnName[j - 1]).append(">");
									}else{
										// Cell text is escaped with XmlUtils.xmlEscape so that
										// values cannot break the markup being built.
										tdSb.append("<td>").append(XmlUtils.xmlEscape(obj.toString()))
											.append("</td>");
									}
								} else {
									pkSb.append("<").append(pkF[j - 1]).append(
											">").append(
											XmlUtils.xmlEscape(obj
													.toString())).append("</")
											.append(pkF[j - 1]).append(">");
								}
							} else {

								rowht.put(iobj, obj);
							}
						}
						if (_buildXml) {
							pkSb.append("</pk>");
							// An empty "<pk></pk>" is 9 characters, so the pk element is added
							// only when at least one underscore column wrote into it.
							if (pkSb.length() > 9)
								_buildXmlSb.append(pkSb);
							_buildXmlSb.append(tdSb).append("</tr>");
						} else {

							// The hashtable key is i when from is 1, else i - from - headRows + 1,
							// so keys always start at 1. prepareResultArray reads keys
							// 1..size and expects them to run without gaps.
							iobj = new Integer(from == 1 ? i : i - from - headRows + 1);

							ht.put(iobj, rowht);
						}
					}
				}

				// The loop reads every row, so this counts all rows beyond the header rows, not
				// only those in the window; 10 rows with headRows 1 give 9.
				resultSetCount = i - headRows;
			} catch (SQLException e) {
				log.error("getHash() err last" + e.getMessage());
				throw e;
			}
		}
		if (_buildXml)
			_buildXmlSb.append("</tbody>");
		return ht;

	}

	/**
	 * Returns the column count of the current result set, or 0 when there is none.
	 */
	private int prepareTotalColumn() throws SQLException {
		int col = 0;
		if (rs != null) {
			try {
				ResultSetMetaData md = rs.getMetaData();
				col = md.getColumnCount();
			} catch (SQLException e) {
				log.error("getTotalColumn() err" + e.getMessage());
				throw e;
			}
		}

		return col;
	}

	/**
	 * Binds the vector elements in order, element i going to parameter i + 1, choosing the setter
	 * by the element's runtime class; an element of any other class is left unbound, and a null
	 * element fails on getClass, so SQL NULL is passed as a NullObject whose getType is given to
	 * setNull.
	 */
	private void setSqlParam(Vector sqlvector, PreparedStatement stmt)
			throws SQLException {
		int nul = 0;
		String dateText = "";
		int j = sqlvector.size();
		int index = 0;
		for (int i = 0; i < j; i++) {
			Object obj = sqlvector.get(index);
			index = i + 1;
			try {
				if (String.class.isAssignableFrom(obj.getClass())) {
					stmt.setString(index, String.valueOf(obj));
				} else if (Double.class.isAssignableFrom(obj.getClass())) {
					stmt.setDouble(index, Double.parseDouble(String
							.valueOf(obj)));
				} else if (Integer.class.isAssignableFrom(obj.getClass())) {
					stmt.setInt(index, Integer.parseInt(String.valueOf(obj)));
				} else if (VHDate.class.isAssignableFrom(obj.getClass())) {
					dateText = ((VHDate) obj).toString();
					// A VHDate is bound as a Timestamp when isERPDateType is true, otherwise as
					// its string form.
					if (((VHDate) obj).isERPDateType()) {
						stmt.setTimestamp(index, ((VHDate) obj)
								.getTimestamp());
					} else {
						stmt.setString(index, dateText);
					}
				} else if (java.sql.Date.class.isAssignableFrom(obj.getClass())) {
					stmt.setDate(index, (java.sql.Date) obj);
				} else if (Boolean.class.isAssignableFrom(obj.getClass())) {
					stmt.setBoolean(index, ((Boolean) obj).booleanValue());
				} else if (NullObject.class.isAssignableFrom(obj.getClass())) {
					nul = ((NullObject) obj).getType();
					stmt.setNull(index, nul);
				} else if (java.sql.Time.class.isAssignableFrom(obj.getClass())) {
					stmt.setTime(index, (java.sql.Time) obj);
				} else if (java.sql.Timestamp.class.isAssignableFrom(obj
						.getClass())) {
					stmt.setTimestamp(index, (java.sql.Timestamp) obj);
				} else if (java.sql.Array.class.isAssignableFrom(obj.getClass())) {
					stmt.setArray(index, (java.sql.Array) obj);
				} else if (java.sql.Clob.class.isAssignableFrom(obj.getClass())) {
					stmt.setClob(index, (java.sql.Clob) obj);
				} else if (java.sql.Blob.class.isAssignableFrom(obj.getClass())) {
					stmt.setBlob(index, (java.sql.Blob) obj);
				} else if (Byte.class.isAssignableFrom(obj.getClass())) {
					stmt.setByte(index, ((Byte) obj).byteValue());
				} else if (Float.class.isAssignableFrom(obj.getClass())) {
					stmt.setFloat(index, ((Float) obj).floatValue());
				} else if (Long.class.isAssignableFrom(obj.getClass())) {
					stmt.setLong(index, ((Long) obj).longValue());
				} else if (Short.class.isAssignableFrom(obj.getClass())) {
					stmt.setShort(index, ((Short) obj).shortValue());
				} else if (BigDecimal.class.isAssignableFrom(obj.getClass())) {
					stmt.setBigDecimal(index, (BigDecimal) obj);
				}
			} catch (SQLException e) {
				log.error("setparamex:" + e);
				throw e;
			}
		}

	}

	/**
	 * Binds one value at a given 1-based position, using the same class-to-setter mapping as the
	 * vector form but tested in a different order.
	 */
	private void setSqlParam(int index, Object obj, PreparedStatement stmt)
			throws SQLException {
		int nul = 0;
		String dateText = "";
		try {
			if (Integer.class.isAssignableFrom(obj.getClass())) {
				stmt.setInt(index, Integer.parseInt(String.valueOf(obj)));
			} else if (Double.class.isAssignableFrom(obj.getClass())) {
				stmt.setDouble(index, Double.parseDouble(String.valueOf(obj)));
			} else if (String.class.isAssignableFrom(obj.getClass())) {
				stmt.setString(index, String.valueOf(obj));
			} else if (BigDecimal.class.isAssignableFrom(obj.getClass())) {
				stmt.setBigDecimal(index, (BigDecimal) obj);
			} else if (java.sql.Date.class.isAssignableFrom(obj.getClass())) {
				stmt.setDate(index, (java.sql.Date) obj);
			} else if (java.sql.Array.class.isAssignableFrom(obj.getClass())) {
				stmt.setArray(index, (java.sql.Array) obj);
			} else if (java.sql.Clob.class.isAssignableFrom(obj.getClass())) {
				ps.setClob(index, (java.sql.Clob) obj);
			} else if (java.sql.Blob.class.isAssignableFrom(obj.getClass())) {
				stmt.setBlob(index, (java.sql.Blob) obj);
			} else if (Boolean.class.isAssignableFrom(obj.getClass())) {
				stmt.setBoolean(index, ((Boolean) obj).booleanValue());
			} else if (Byte.class.isAssignableFrom(obj.getClass())) {
				stmt.setByte(index, ((Byte) obj).byteValue());
			} else if (Float.class.isAssignableFrom(obj.getClass())) {
				stmt.setFloat(index, ((Float) obj).floatValue());
			} else if (Long.class.isAssignableFrom(obj.getClass())) {
				stmt.setLong(index, ((Long) obj).longValue());
			} else if (java.sql.Time.class.isAssignableFrom(obj
					.getClass())) {
				stmt.setTime(index, (java.sql.Time) obj);
			} else if (java.sql.Timestamp.class.isAssignableFrom(obj
					.getClass())) {
				stmt.setTimestamp(index, (java.sql.Timestamp) obj);
			} else if (Short.class.isAssignableFrom(obj.getClass())) {
				stmt.setShort(index, ((Short) obj).shortValue());
			} else if (NullObject.class.isAssignableFrom(obj.getClass())) {
				nul = ((NullObject) obj).getType();
				stmt.setNull(index, nul);
			} else if (VHDate.class.isAssignableFrom(obj.getClass())) {
				dateText = ((VHDate) obj).toString();
				if (((VHDate) obj).isERPDateType()) {
					stmt.setTimestamp(index, ((VHDate) obj).getTimestamp());
				} else {
					stmt.setString(index, dateText);
				}
			}

		} catch (SQLException e) {
			log.error("setparamex:" + e);
			throw e;
		}
	}

	/**
	 * Starts a new batch by resetting the counter and emptying the stored statements; it must run
	 * before the first addBatch.
	 */
	public void initBatch() throws SQLException {
		try {
			countBatch = 0;

			if (psBatch != null) {
				ps = null;
			}

			if (vectorBatch != null) {
				vectorBatch.clear();
			} else {
				vectorBatch = new Vector();
			}
		} catch (IllegalArgumentException e) {
			log.error(e.toString());
			throw e;
		}

	}

	/**
	 * Stores the SQL with a shallow copy of its parameter vector, so the caller can reuse or
	 * change its own vector after this call.
	 */
	public void addBatch(String sql, Vector sqlV)
			throws IllegalArgumentException {
		if (sql == null || sql.trim().length() == 0) {
			IllegalArgumentException e = new IllegalArgumentException("SQL语句为空");
			log.error(e.toString());
			throw e;
		}

		if (vectorBatch == null) {
			throw new IllegalStateException(
					"在第一次addBatch()之前必须先调用你initBatch()方法");
		} else {
			log.info("sql:" + sql);
			log.info("sqlV: " + sqlV);
			BatchInfo bi = new BatchInfo(sql, sqlV);
			log.info("countBatch::" + countBatch);
			vectorBatch.add(countBatch, bi);
			countBatch++;
			log.info("" + vectorBatch);

		}

	}

	public void setUpdateSQL(boolean value) {
		updateSQL = value;
	}

	/**
	 * Runs each stored statement as its own prepared statement, in the order added, recording each
	 * update count; a non-null conn replaces the stored connection.
	 */
	public void executeBatch(Connection conn) throws SQLException {
		if (conn != null)
			con = conn;
		if (con == null) {
			throw new IllegalArgumentException("数据库连接为空");
		}

		if (vectorBatch == null) {
			throw new IllegalStateException(
					"在第一次addBatch()之前必须先调用initBatch()方法");
		}

		String sql = "";
		Vector sqlV = null;
		BatchInfo bi = null;
		int i = 0;

		// With no stored statements the loop does nothing and the array from an earlier run is
		// left as it was.
		if (countBatch > 0) {
			updateCountBatch = new int[countBatch];
		}
		try {
			for (i = 0; i < countBatch; i++) {
				bi = (BatchInfo) vectorBatch.get(i);
				sql = bi.getSQL();
				sqlV = bi.getSQLVector();
				log.info("sql::" + sql);
				if (sqlV != null) {
					log.info("sqlV::" + sqlV);
				}
				if (psBatch != null) {
					psBatch.close();
					ps = null;
				}
				psBatch = con.prepareStatement(sql);

				if (sqlV != null) {
					setSqlParam(sqlV, psBatch);
				}

				psBatch.execute();
				updateCountBatch[i] = psBatch.getUpdateCount();
				// Each stored parameter copy is emptied once its statement has run.
				if (sqlV != null) {
					sqlV.clear();
				}

			}

		} catch (SQLException e) {
			// i is the 0-based entry that failed; the entries before it have already run, and no
			// commit or rollback is made here.
			log.error(i + " row executeBatchInsert抛错:" + e);
			throw e;
		} finally {
			if (psBatch != null) {
				try {
					psBatch.close();
				} catch (Exception e) {
				}
				psBatch = null;
			}
		}

	}

	/**
	 * Holds one queued statement: its SQL text and its copied parameters.
	 */
	class BatchInfo {
		String sql = "";

		Vector sqlv = null;

		public BatchInfo(String sql, Vector sqlV) {
			this.sql = sql;
			if (sqlV != null) {
				this.sqlv = (Vector) sqlV.clone();
			}
		}

		public String getSQL() {
			return sql;
		}

		public Vector getSQLVector() {
			return sqlv;
		}
	}

	public boolean isBuildRaw() {
		return buildRaw;
	}

	/**
	 * Takes effect only in XML mode; it is read while the rows are copied during init.
	 */
	public void setBuildRaw(boolean buildRaw) {
		this.buildRaw = buildRaw;
	}

}
