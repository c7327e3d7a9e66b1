/*
 * Runs SQL through JDBC prepared statements on a caller-supplied Connection and keeps the outcome
 * in fields for later reading. init (or exec, which looks the SQL up by ID) prepares a scrollable
 * read-only statement, binds a Vector of typed parameters, executes it, and records the update
 * count, the first result set and its column names. prepareResultHashtable can turn that result
 * set into rows keyed by 1-based Integer row and column numbers, and prepareResultArray can
 * flatten those into strings. A separate batch path works in order: initBatch, then addBatch for
 * each statement, then executeBatch, which prepares and runs every queued statement one at a time
 * and records each update count.
 */
package com.welvitix.base.sql;

import com.welvitix.base.util.VHDate;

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

public class SQLFetcherForRS {

    /**
     * Statement from the latest init call; it stays open until closePs closes it, and its result
     * set is the one held in rs.
     */
    public PreparedStatement ps;

    private Connection con;

    private static Logger log = Logger.getLogger(SQLFetcher.class);

    /**
     * First result set found by init, or null when the statement produced only update counts.
     */
    private ResultSet rs;

    /**
     * Statement for the batch entry currently running; executeBatch closes it before preparing the
     * next entry and again in its finally block.
     */
    private PreparedStatement psBatch;

    /**
     * Queued BatchInfo entries; countBatch is the number queued and the index where addBatch
     * inserts the next one.
     */
    private Vector vectorBatch;

    private int countBatch;

    private int[] updateCountBatch;

    private String[][] resultArray;

    private Hashtable resultHashtable;

    private int totalColumn;

    private String[] colNameArr; // the array of columns' name.

    /**
     * Stays -1 until prepareResultHashtable has counted the rows; init resets it to -1 on every
     * call.
     */
    private int resultSetCount = -1;// 行数

    /**
     * Taken from the statement after execute; it is -1 when the current result is a result set.
     */
    private int updateCount = -1;// 受影响行数

    /**
     * When true, prepareResultHashtable gives null numeric cells a typed zero instead of an empty
     * string; saveNullState turns it off.
     */
    private boolean nullNumber2Zero = true;// 查询值为null时，是否置为0

    /**
     * Set by saveBlank; when true, prepareResultArray keeps leading and trailing blanks in cell
     * text.
     */
    private boolean blank_flag = false;

    /**
     * When true, init does not fetch a result set or refresh column names after an execute that
     * returned one.
     */
    private boolean updateSQL = false;

    private Document dataDoc = null;

    /**
     * 查询所使用的链接,执行excute(sql,...)方法或者init(sql,...)方法前设值
     * 
     * @param con
     *            Connection
     * @throws IllegalArgumentException
     */
    public SQLFetcherForRS(Connection con) throws java.lang.IllegalArgumentException {
        // Every query and batch method reads this connection, so a null one is rejected at
        // construction.
        this.con = con;
        if (this.con == null) {
            throw new IllegalArgumentException("数据库连接为空");
        }
    }

    /**
     * 无参数的构造函数,查询的时候一般使用有参数的构造函数
     */

    public SQLFetcherForRS() {

    }

    /**
     * get the names of the columns which be queried.
     * 
     * @return String[] the names of all queried columns.
     */
    public String[] getAllColumnName() {
        return colNameArr;
    }

    /**
     * get the name of a column which is at the given position.
     * 
     * @param index
     *            the number of column.
     * @return String the column's name.
     */
    public String getColumnName(int index) throws SQLException, IllegalArgumentException {
        // Columns are 1-based, as in JDBC: with 3 columns, index 1 gives colNameArr[0] and index 4
        // is rejected. Before any query totalColumn is 0, so every index is rejected.
        String colname = "";
        if (index > 0 && index <= totalColumn) {
            if (colNameArr == null)
                throw new IllegalStateException("查询到的数据库的列名为空");
            colname = colNameArr[index - 1];
        } else
            throw new IllegalArgumentException("输入的列号超出边界");
        return colname;
    }

    /**
     * a two dimensional array which be stored as String.
     * 
     * @return String[][] result
     */
    public String[][] getResultAsArray() {
        return resultArray;
    }

    /**
     * let the result as a Hashtable.
     * 
     * @return Hashtable result
     */
    public Hashtable getResultAsHashtable() {
        return resultHashtable;
    }

    /**
     * get the number of columns of the database.
     * 
     * @return int columns
     */
    public int getTotalColumn() {
        return totalColumn;
    }

    /**
     * get the number of result sets of the database.
     * 
     * @return int resultSetCount
     */
    public int getTotalResultSet() {
        return resultSetCount;
    }

    /**
     * get the number of influenced rows(row which is updated or deleted).
     * 
     * @return int updateCount
     */
    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * get the number of influenced rows(row which is updated or deleted) of all SQLs for batch updating.
     * 
     * @return int[] updateCountBatch
     */
    public int[] getUpdateCountForBatch() {
        return updateCountBatch;
    }

    public Document getRoot() {
        return dataDoc;
    }

    /**
     * 根据statementID和预编译参数查询
     * 
     * @param statementID
     *            语句ID对应的SQL应该从SqlComplex获取
     * @param sqlvector
     *            预编译要使用的参数
     */
    public void exec(String statementID, Vector sqlvector) throws SQLException, IllegalArgumentException,
            IllegalStateException {
        // SQLComplex resolves the ID to SQL text; that text then runs with no row window (from 1,
        // to -1).
        String sqlstr = SQLComplex.fetch(statementID);
        init(sqlstr, sqlvector, 1, -1);
    }

    /**
     * 根据sql语句进行查询,该语句中的占位符应该用预编译的方式
     * 
     * @param sql
     *            String 查询使用的SQL语句,格式如下: select a,b,c,d from tablename where e = ?,f = ?, g = ?
     * @param sqlvector
     *            参数列表
     */
    public void init(String sql, Vector sqlvector) throws SQLException, IllegalArgumentException, IllegalStateException {
        init(sql, sqlvector, 1, -1);
    }

    /**
     * 根据给定的sql语句,sql语句使用参数列表,以及范围,返回查询操作
     * 
     * @param sql
     *            String 查询SQL
     * @param sqlvector
     *            Vector SQL参数列表
     * @param from
     *            int 起始行
     * @param to
     *            int 结束行
     */
    public void init(String sql, Vector sqlvector, int from, int to) throws SQLException, IllegalArgumentException,
            IllegalStateException {
        // Because && binds tighter than ||, this rejects from below 1, and from above to unless to
        // is -1. Example: from=5,to=3 fails; from=5,to=-1 passes.
        if (from <= 0 || from > to && to != -1) {
            log.error("from 参数不合法");
            throw new IllegalArgumentException("from 参数不合法");
        }
        // to must be -1, meaning no upper bound, or a positive row number.
        if (to < -1 || to == 0) {
            log.error("to 参数不合法");
            throw new IllegalArgumentException("to 参数不合法");
        }
        this.resultSetCount = -1;
        String sqlstr = sql;
        if (con == null) {
            throw new IllegalStateException("请首先调用SQLFetcher(Connection conn)构造函数");
        }
        // A blank-SQL IllegalArgumentException thrown inside this try is caught by the generic
        // handler below and comes out as IllegalStateException.
        try {
            if (sqlstr == null || sqlstr.trim().length() == 0) {
                log.error("SQL语句为空");
                throw new IllegalArgumentException("SQL语句为空");
            }
            // The scroll-insensitive, read-only type lets callers move freely through the returned
            // result set.
            ps = con.prepareStatement(sqlstr, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            log.info(sqlstr);
            if (sqlvector != null) {
                log.info("sqlvector: " + sqlvector);
                setSqlParam(sqlvector, ps);
            }

            // execute returns true only when the first result is a result set; false means the
            // first result is an update count or there are no results.
            boolean exeok = ps.execute();
            updateCount = ps.getUpdateCount();

            // The loop follows the JDBC rule for walking mixed results. It ends when
            // getMoreResults is false and the update count is -1, or at the first result set. For
            // that result set getUpdateCount gives -1, so updateCount becomes -1 at that point.
            if (!exeok) {
                rs = null;
                // 跳过更新计数,取第一个结果集
                while (ps.getMoreResults() || (ps.getUpdateCount() != -1)) {
                    rs = ps.getResultSet();
                    if (rs == null) {
                        continue;
                    }
                    updateCount = ps.getUpdateCount();
                    break;
                }
                // When no result set was found, rs is null and prepareColumnName leaves the column
                // fields unchanged.
                prepareColumnName();

            } else {
                // Here updateCount is -1 because the first result is a result set.
                // setUpdateSQL(true) skips fetching it, so rs and the column names keep their
                // earlier values.
                if (updateCount < 0 && !updateSQL) {
                    rs = ps.getResultSet();
                    prepareColumnName();
                }
                // 如果updateCount>=0表示是insert,update或者delete语句
                // 实现上无结果集
            }

        } catch (SQLException ex) {

            log.error(ex.toString());
            throw ex;

        } catch (Exception ex) {
            log.error("Wrong " + ex);
            throw new IllegalStateException("运行状态错误" + ex);
        }
    }

    public void closePs() {
        // Closing the statement also closes its result set under JDBC, so values read through
        // getResultSet are unusable after this. Close errors are only logged.
        try {
            if (ps != null) {
                ps.close();

                ps = null;
            }

        } catch (SQLException sql) {
            log.error(sql.toString());
        }
    }

    public ResultSet getResultSet() {
        return this.rs;
    }

    /**
     * Fills totalColumn and colNameArr from the metadata of rs, one name per 1-based column.
     */
    private void prepareColumnName() throws SQLException {

        ResultSetMetaData md = null;
        if (rs != null) {
            try {

                md = rs.getMetaData();
                totalColumn = md.getColumnCount();
                colNameArr = new String[totalColumn];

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
     * to prepare the result which is a two dimensional array
     */
    private String[][] prepareResultArray() {
        // Builds rows from the Hashtable returned by getResultAsHashtable. It returns null when
        // that table is null or has no rows.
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
                // Row 1's size sets the column count for every row, so each row Hashtable must
                // hold keys 1..col.
                col = rowht.size();

                resultstr = new String[row][col];

            }
            for (i = 1; i <= row; i++) {

                ll = new Integer(i);
                rowht = (Hashtable) ht.get(ll);

                for (j = 1; j <= col; j++) {
                    ll = new Integer(j);
                    // String.valueOf turns a missing cell into the text "null"; cells built by
                    // prepareResultHashtable are never null, so this only occurs if a row lacks a
                    // key.
                    obj = rowht.get(ll);
                    if (blank_flag) {
                        resultstr[i - 1][j - 1] = String.valueOf(obj);
                    } else {
                        resultstr[i - 1][j - 1] = String.valueOf(obj).trim();
                    }
                }
            }

        }

        return (resultstr);
    }

    /**
     * 不把null转换为0
     */
    public void saveNullState() {
        nullNumber2Zero = false;
    }

    public void saveBlank() {
        blank_flag = true;
    }

    /**
     * to prepare the result as a Hashtable.
     * 
     * @param from
     *            起始查询行号
     * @param to
     *            终止查询行号
     */
    private Hashtable prepareResultHashtable(int from, int to) throws SQLException {
        // Returns an empty table when rs is null; otherwise it reads the whole result set forward
        // from its current position.
        Hashtable ht = new Hashtable();

        Object obj = null;

        Integer iobj = null;

        if (rs != null) {
            int i = 0;
            int j = 0;
            int columnCount = rs.getMetaData().getColumnCount();

            // Both arrays are indexed by 1-based column number, so slot 0 is never used.
            int[] isNumber = new int[columnCount + 1];// 0放空

            int[] columnTypes = new int[columnCount + 1];
            // columnTypes is filled only in this branch. With saveNullState in effect every entry
            // stays 0, so the BIT conversion below never matches.
            if (nullNumber2Zero) {
                for (int k = 1; k <= columnCount; k++) {
                    int columnType = rs.getMetaData().getColumnType(k);
                    columnTypes[k] = columnType;
                    if (columnType == Types.DECIMAL || columnType == Types.INTEGER || columnType == Types.DOUBLE
                            || columnType == Types.FLOAT || columnType == Types.NUMERIC || columnType == Types.REAL
                            || columnType == Types.SMALLINT || columnType == Types.TINYINT
							|| columnType == Types.BIGINT) {
                        isNumber[k] = 1;
                    }
                }
            }

            try {
                while (rs.next()) {
                    ++i;
                    // Only rows in the from..to window are stored, but every row is read so the
                    // total count is right. Example: from=3,to=5 over 10 rows stores rows 3,4,5
                    // under keys 1,2,3 and sets resultSetCount to 10.
                    if (i >= from && (to == -1 || i <= to)) {
                        Hashtable rowht = new Hashtable();
                        for (j = 1; j <= columnCount; j++) {
                            obj = rs.getObject(j);
                            iobj = new Integer(j);
                            // With the zero option on, a null numeric cell becomes a zero of the
                            // matching wrapper type and a null non-numeric cell becomes "".
                            // INTEGER is the one numeric type that gets "". With the option off,
                            // every null becomes "".
                            if (obj == null) {
                                if (nullNumber2Zero) {
                                    if (isNumber[j] != 1) {
                                        obj = "";
                                    } else {
                                        switch (columnTypes[j]) {
                                            case Types.TINYINT:
                                                obj = new Byte("0");
                                                break;
                                            case Types.BIGINT:
                                                obj = new Long("0");
                                                break;
                                            case Types.NUMERIC:
                                                obj = new BigDecimal("0");
                                                break;
                                            case Types.DECIMAL:
                                                obj = new BigDecimal("0");
                                                break;
                                            case Types.INTEGER:
                                                obj = "";
                                                break;
                                            case Types.SMALLINT:
                                                obj = new Short("0");
                                                break;
                                            case Types.FLOAT:
                                                obj = new Double("0");
                                                break;
                                            case Types.REAL:
                                                obj = new Float("0");
                                                break;
                                            case Types.DOUBLE:
                                                obj = new Double("0");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    obj = "";
                                }

                            }
                            // bit type may be returned as boolean
                            else {
                                switch (columnTypes[j]) {
                                    case java.sql.Types.BIT:
                                        obj = (obj.equals(Boolean.valueOf(true))) ? new Byte("1") : new Byte("0");
                                        break;
                                    default:
                                        break;

                                }
                            }
                            rowht.put(iobj, obj);
                        }
                        // Row keys restart at 1 for the first row in the window: from=3 gives row
                        // 3 the key 1.
                        iobj = new Integer(i - from + 1);
                        ht.put(iobj, rowht);
                    }
                }
                resultSetCount = i;// 取得结果集的行数
            } catch (SQLException e) {
                log.error("getHash() err last" + e.getMessage());
                throw e;
            }
        }
        return (ht);
    }

    /**
     * Returns 0 when no result set is held.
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
        return (col);
    }

    /**
     * Binds the vector's elements in order to placeholders 1..n, picking the setter from each
     * element's runtime class.
     */
    private void setSqlParam(Vector sqlvector, PreparedStatement stmt) throws SQLException {

        Object obj;
        int nul;
        String dateText = "";
        int j = sqlvector.size();
        int index = 0;
        for (int i = 0; i < j; i++) {
            // index still holds i here, so element i is read and then bound to placeholder i+1.
            obj = sqlvector.get(index);
            index = i + 1;
            try {

                // A null element fails at getClass, so SQL NULL must be passed as a NullObject
                // carrying the JDBC type code. An element of a class not tested below is skipped
                // without binding.
                if (String.class.isAssignableFrom(obj.getClass()))
                    stmt.setString(index, String.valueOf(obj));
                else if (Double.class.isAssignableFrom(obj.getClass())) {
                    stmt.setDouble(index, (Double.parseDouble(String.valueOf(obj))));
                } else if (Integer.class.isAssignableFrom(obj.getClass())) {
                    stmt.setInt(index, (Integer.parseInt(String.valueOf(obj))));
                } else if (VHDate.class.isAssignableFrom(obj.getClass())) {
                    // A VHDate binds as a Timestamp when isERPDateType is true; otherwise it binds
                    // its toString text.
                    dateText = ((VHDate) obj).toString();

                    if (((VHDate) obj).isERPDateType()) {
                        stmt.setTimestamp(index, ((VHDate) obj).getTimestamp());
                    } else {
                        stmt.setString(index, dateText);
                    }

                } else if (Date.class.isAssignableFrom(obj.getClass())) {
                    stmt.setDate(index, (Date) obj);
                } else if (Boolean.class.isAssignableFrom(obj.getClass())) {
                    stmt.setBoolean(index, ((Boolean) obj).booleanValue());
                } else if (NullObject.class.isAssignableFrom(obj.getClass())) {
                    // getType supplies the java.sql.Types code that setNull needs.
                    nul = ((NullObject) obj).getType();
                    stmt.setNull(index, nul);
                } else if (Time.class.isAssignableFrom(obj.getClass())) {
                    stmt.setTime(index, (Time) obj);
                } else if (Timestamp.class.isAssignableFrom(obj.getClass())) {
                    stmt.setTimestamp(index, (Timestamp) obj);
                } else if (Array.class.isAssignableFrom(obj.getClass())) {
                    stmt.setArray(index, (Array) obj);
                } else if (Clob.class.isAssignableFrom(obj.getClass())) {
                    stmt.setClob(index, (Clob) obj);
                } else if (Blob.class.isAssignableFrom(obj.getClass())) {
                    stmt.setBlob(index, (Blob) obj);
                } else if (Byte.class.isAssignableFrom(obj.getClass())) {
                    stmt.setByte(index, (Byte) obj);
                } else if (Float.class.isAssignableFrom(obj.getClass())) {
                    stmt.setFloat(index, (Float) obj);
                } else if (Long.class.isAssignableFrom(obj.getClass())) {
                    stmt.setLong(index, (Long) obj);
                } else if (Short.class.isAssignableFrom(obj.getClass())) {
                    stmt.setShort(index, (Short) obj);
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
     * Binds a single value at the given 1-based position, with the same type dispatch as the
     * vector form. The Clob branch binds on the ps field instead of stmt.
     */
    private void setSqlParam(int index, Object obj, PreparedStatement stmt) throws SQLException {

        int nul;
        String dateText = "";
        try {
            // The order of the type tests changes nothing, since each class test matches only its
            // own type and subtypes.
            if (Integer.class.isAssignableFrom(obj.getClass())) {
                stmt.setInt(index, (Integer.parseInt(String.valueOf(obj))));
            } else if (Double.class.isAssignableFrom(obj.getClass())) {
                stmt.setDouble(index, (Double.parseDouble(String.valueOf(obj))));
            } else if (String.class.isAssignableFrom(obj.getClass())) {
                stmt.setString(index, String.valueOf(obj));
            } else if (BigDecimal.class.isAssignableFrom(obj.getClass())) {
                stmt.setBigDecimal(index, (BigDecimal) obj);
            } else if (Date.class.isAssignableFrom(obj.getClass())) {
                stmt.setDate(index, (Date) obj);
            } else if (Array.class.isAssignableFrom(obj.getClass())) {
                stmt.setArray(index, (Array) obj);
            } else if (Clob.class.isAssignableFrom(obj.getClass())) {
                ps.setClob(index, (Clob) obj);
            } else if (Blob.class.isAssignableFrom(obj.getClass())) {
                stmt.setBlob(index, (Blob) obj);
            } else if (Boolean.class.isAssignableFrom(obj.getClass())) {
                stmt.setBoolean(index, (Boolean) obj);
            } else if (Byte.class.isAssignableFrom(obj.getClass())) {
                stmt.setByte(index, (Byte) obj);
            } else if (Float.class.isAssignableFrom(obj.getClass())) {
                stmt.setFloat(index, (Float) obj);
            } else if (Long.class.isAssignableFrom(obj.getClass())) {
                stmt.setLong(index, (Long) obj);
            } else if (Time.class.isAssignableFrom(obj.getClass())) {
                stmt.setTime(index, (Time) obj);
            } else if (Timestamp.class.isAssignableFrom(obj.getClass())) {
                stmt.setTimestamp(index, (Timestamp) obj);
            } else if (Short.class.isAssignableFrom(obj.getClass())) {
                stmt.setShort(index, (Short) obj);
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

            return;
        } catch (SQLException e) {
            log.error("setparamex:" + e);
            throw e;
        }
    }

    /**
     * initialize batch insert
     */
    public void initBatch() throws SQLException {
        // Must run before the first addBatch; it empties the queue and resets its count, so
        // entries from an earlier batch are dropped.
        try {
            countBatch = 0;
            if (psBatch != null) {
                ps = null;
            }
            if (vectorBatch != null)
                vectorBatch.clear();
            else
                vectorBatch = new Vector();
        } catch (IllegalArgumentException e) {
            log.error(e.toString());
            throw e;
        }
    }

    /**
     * add a sql to the batch
     * 
     * @param sql
     *            sql command
     * @param sqlV
     *            SQL参数列表
     */
    public void addBatch(String sql, Vector sqlV) throws IllegalArgumentException {
        // Rejects null or blank SQL at once instead of waiting for execution.
        if (sql == null || sql.trim().length() == 0) {
            IllegalArgumentException e = new IllegalArgumentException("SQL语句为空");

            log.error(e.toString());
            throw e;
        }
        if (vectorBatch == null) {
            throw new IllegalStateException("在第一次addBatch()之前必须先调用你initBatch()方法");
        }

        log.info("sql:" + sql);
        log.info("sqlV: " + sqlV);

        // BatchInfo copies the parameter vector, so changing the caller's vector after this call
        // does not change the queued entry.
        BatchInfo bi = new BatchInfo(sql, sqlV);

        log.info("countBatch::" + countBatch);

        // Inserting at countBatch appends, since countBatch always equals the number of queued
        // entries.
        vectorBatch.add(countBatch, bi);
        countBatch++;

        log.info("" + vectorBatch);

    }

    /**
     * @param value
     *            设置是否进行更新操作
     */
    public void setUpdateSQL(boolean value) {
        updateSQL = value;
    }

    /**
     * excute all of the batch SQLs.
     * 
     * @throws SQLException
     */
    public void executeBatch(Connection conn) throws SQLException {
        // A null argument means the connection kept from the constructor or an earlier call is
        // used; a non-null one replaces it for later calls too.
        if (conn != null) {
            con = conn;
        }
        if (con == null) {
            throw new IllegalArgumentException("数据库连接为空");
        }
        if (vectorBatch == null) {
            throw new IllegalStateException("在第一次addBatch()之前必须先调用initBatch()方法");
        }

        String sql = "";
        Vector sqlV = null;
        BatchInfo bi = null;
        int i = 0;

        // With no queued entries the array is not replaced, so getUpdateCountForBatch still
        // returns the counts from the previous run.
        if (countBatch > 0)
            updateCountBatch = new int[countBatch];
        try {
            // Entries run one by one on their own prepared statements in queue order, not as a
            // JDBC batch. A failure stops the loop with the earlier entries already executed;
            // commit and rollback are left to the caller.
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
                    psBatch = null;
                }
                psBatch = con.prepareStatement(sql);
                if (sqlV != null)
                    setSqlParam(sqlV, psBatch);
                psBatch.execute();

                // getUpdateCount gives -1 for an entry whose result is a result set.
                updateCountBatch[i] = psBatch.getUpdateCount();
                // The entry's copied parameters are cleared after it runs, so running executeBatch
                // again without new addBatch calls binds no parameters.
                if (sqlV != null) {
                    sqlV.clear();
                }
            }
        } catch (SQLException e) {
            // i is the 0-based position of the failing entry in the queue.
            log.error(i + " row executeBatchInsert抛错:" + e);
            throw e;
        } finally {
            // The statement is closed whether or not an entry failed, and errors from that close
            // are ignored so they cannot replace the original exception.
            if (psBatch != null) {
                try {
                    psBatch.close();
                } catch (Exception e) {
                }
                psBatch = null;
            }

        }

    }

    /*
     * 内部类,用来保存一次插入的信息 每次执行addBatch方法则建立一个该对象
     */
    class BatchInfo {
        String sql = "";

        Vector sqlv = null;

        public BatchInfo(String sql, Vector sqlV) {
            this.sql = sql;
            // Vector.clone copies the list but not its elements, so mutable parameter objects are
            // still shared with the caller.
            if (sqlV != null)
                sqlv = (Vector) sqlV.clone();
        }

        public String getSQL() {
            return this.sql;
        }

        public Vector getSQLVector() {
            return this.sqlv;
        }

    }

}
