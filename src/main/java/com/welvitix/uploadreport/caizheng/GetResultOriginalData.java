/*
 * Reads report cell data for one company, book, year and period from the database and turns it
 * into lists of row lists. getData_o checks the report's upload flag. When summary-row specs are
 * given and the flag is "1", it runs getResultHeadRow, getResultHZRow and getResultMarkRow in that
 * order; these hand their results to each other through the public fields. It then runs the
 * caller's SQL through getResultData. getZjdata_o runs the caller's SQL alone and tags each row
 * with a running group number. Both entry methods take a pooled connection, release it when done,
 * and share the stmt field with the helpers.
 */
package com.welvitix.uploadreport.caizheng;

import com.welvitix.base.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 类说明：获取结果集
 */
public class GetResultOriginalData {

    private Connection innerConn = null;
    /**
     * Each query method overwrites this with a new statement without closing the old one;
     * closeConnection closes only the statement held at that moment.
     */
    private PreparedStatement stmt = null;
    private static Logger LOG = Logger.getLogger(GetResultOriginalData.class);
    /**
     * Columns come back in this order: v_row, v_col, lngmarkid, strmarkname, lngRowID, lngUnitid,
     * row. Other methods read them by these indexes, 0 to 6.
     */
    private static final String queryHeadRow = "select  distinct v_row,v_col,lngmarkid,strmarkname,lngRowID,lngUnitid,row from rpt_map_cell,rpt_map_comp,acct_def_detail_data "
            + "where v_row = old_row  and v_report_code = report_code and  rpt_map_comp.comp_code = acct_def_detail_data.comp_code "
            + "  and acct_def_detail_data.comp_code = ? and copy_code = ? and acct_year = ?  "
            + "and data_period = ? and report_code=? and old_row = ?";

    /**
     * Returns two columns per match, the left-trimmed column-1 text and its row number, for one
     * old_row.
     */
    private static final String queryHzRow = "select ltrim(data),row from acct_def_detail_data where comp_code = ? and copy_code = ? and acct_year = ?  "
            + "and data_period = ? and report_code= ? and old_row = ? and col = 1";

    /**
     * Fetches type-1 cells of one column whose row lies strictly between two bounds. Each cell is
     * paired through the self-join with the type-0 data of the same row, which becomes markname.
     */
    private static final String queryMarkValue = "select a.row,a.col,a.data,a.data_type,b.data markname from acct_def_detail_data a " +
            "left join acct_def_detail_data  b on a.comp_code = b.comp_code " +
            "and a.copy_code =b.copy_code and a.acct_year=b.acct_year and a.data_period =b.data_period and a.row =b.row " +
            "and a.report_code =b.report_code " +
            "where a.comp_code  = ? and a.copy_code = ? and a.acct_year = ? and a.data_period =? and a.report_code = ? and a.row > ? and a.row < ?  " +
            "and a.data_type = 1 and b.data_type = 0 and a.col = ? order by a.row,a.col " ;


    /**
     * State passed between the query phases of getData_o: headrow_list and autoHzRow_map come from
     * getResultHeadRow, the two HzRow lists come from getResultHZRow, and markrow_list holds
     * getResultMarkRow's output.
     */
    public ArrayList headrow_list = null;
    public ArrayList markrow_list = null;
    public HashMap autoHzRow_map = null;
    public ArrayList headHzRow_list = null;
    public ArrayList headAutoHzRow_list = null;

    /**
     * 根据公司代码,账簿,会计年度,会计期间,报表查询原始数据
     *
     * @param sql          查询SQL
     * @param comp_code     公司代码
     * @param copy_code     账簿
     * @param year_month    会计年度会计期间
     * @param conn 数据库连接
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public ResultSet getResultData(String sql, String comp_code, String copy_code, String year_month, List list, List listtype,Boolean isAutoTable,Connection conn) throws Exception {
        LOG.error("查询SQL：" + sql);
        try {
            // year_month must have at least seven characters; characters 0-3 are the year and 5-6
            // the period, so shorter input throws StringIndexOutOfBoundsException.
            String syear = year_month.substring(0, 4);
            String smonth = year_month.substring(5, 7);
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, comp_code);
            stmt.setString(2, copy_code);
            stmt.setString(3, syear);
            stmt.setString(4, smonth);
            // For auto tables the SQL must have eight placeholders, with the same four values
            // bound twice in the same order.
            if (isAutoTable) {
                stmt.setString(5, comp_code);
                stmt.setString(6, copy_code);
                stmt.setString(7, syear);
                stmt.setString(8, smonth);
            }
            // The ResultSet stays tied to the shared stmt, so the caller must read it before
            // another method here prepares a new statement.
            return stmt.executeQuery();
        } catch (SQLException e) {
            // Closes the shared statement and returns null, so callers treat null as a failed
            // query.
            closeConnection();
            LOG.error("查询源数据时出错:" + e.getMessage());
            return null;
        }
    }

    /**
     * 将汇总行对应的行名称查询出来
     * @param comp_code 公司代码
     * @param copy_code 账簿
     * @param year_month 会计年度、期间
     * @param rows_list  开始行结束行
     * @throws Exception
     */
    public void getResultHZRow(String comp_code, String copy_code, String year_month, List rows_list, String o_reportcode, Connection conn) throws Exception {
        // Both lists are rebuilt on each call and stay index-aligned, because each result row adds
        // one entry to each.
        headHzRow_list = new ArrayList();
        headAutoHzRow_list = new ArrayList();
        try {
            String strRow = "0";
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(queryHzRow);
            String syear = year_month.substring(0, 4);
            String smonth = year_month.substring(5, 7);
            stmt.setString(1, comp_code);
            stmt.setString(2, copy_code);
            stmt.setString(3, syear);
            stmt.setString(4, smonth);
            stmt.setString(5, o_reportcode);
            // Parameters 1-5 stay bound; only old_row changes between executions.
            for (int i = 0; i < rows_list.size(); i++) {
                stmt.setString(6, rows_list.get(i).toString());
                ResultSet rs = stmt.executeQuery();
                if (rs != null) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int numCols = rsmd.getColumnCount();
                    while (rs.next()) {
                        for (int j = 0; j < numCols; j++) {
                            if (j == 0) {
                                headHzRow_list.add(rs.getObject(j + 1));
                            }
                            if (j == 1) {
                                headAutoHzRow_list.add(rs.getObject(j + 1));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            closeConnection();
            LOG.error("查询源数据时出错:" + e.getMessage());
        }
    }

    /**
     * Each hzrows_list entry is a comma-separated list of old_row values. The first value gives
     * the head rows and the range start, and any later value gives the range end. For "12,30": if
     * the old_row 12 query's last record has row 15 and the old_row 30 query's last record has row
     * 40, the map gets "15" → "15,40".
     */
    public ArrayList getResultHeadRow(String comp_code, String copy_code, String year_month, List hzrows_list, String o_reportcode,Connection conn) throws Exception {
        LOG.error("查询SQL：" + queryHeadRow);
        headrow_list = new ArrayList();
        autoHzRow_map = new HashMap();
        try {
            // Both bounds keep their values across entries. An entry with no comma reuses the
            // previous end ("0" for the first entry), and an empty first query reuses the previous
            // start.
            String strBeginRow = "0";
            String strEndRow = "0";
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(queryHeadRow);
            String syear = year_month.substring(0, 4);
            String smonth = year_month.substring(5, 7);
            String strRowScope = "";
            stmt.setString(1, comp_code);
            stmt.setString(2, copy_code);
            stmt.setString(3, syear);
            stmt.setString(4, smonth);
            stmt.setString(5, o_reportcode);
            for (int i = 0; i < hzrows_list.size(); i++) {
                String[] strsRowScope = hzrows_list.get(i).toString().split(",");
                for (int k = 0; k < strsRowScope.length; k++) {
                    stmt.setString(6, strsRowScope[k]);
                    ResultSet rs = stmt.executeQuery();
                    if (rs != null) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int numCols = rsmd.getColumnCount();
                        if (k == 0) {
                            while (rs.next()) {
                                ArrayList rs_list1 = new ArrayList();
                                for (int j = 0; j < numCols; j++) {
                                    rs_list1.add(rs.getObject(j + 1));
                                }
                                headrow_list.add(rs_list1);
                                // Ends holding the row column of the last record, which becomes
                                // the range start key.
                                if (!strBeginRow.equals(rs.getObject(numCols).toString())) {
                                    strBeginRow = rs.getObject(numCols).toString();
                                }
                            }
                        } else {
                            // Preset so that an empty end query leaves the range open up to 99999.
                            strEndRow = "99999";
                            while (rs.next()) {
                                if (!strEndRow.equals(rs.getObject(numCols).toString())) {
                                    strEndRow = rs.getObject(numCols).toString();
                                }
                            }
                        }
                    }
                }
                // Only the last head record's row becomes a key, so getResultMarkRow finds a range
                // only for head rows whose row equals it.
                autoHzRow_map.put(strBeginRow, strBeginRow + ',' + strEndRow);
            }
            return headrow_list;
        } catch (SQLException e) {
            e.printStackTrace();
            closeConnection();
            LOG.error("查询源数据时出错:" + e.getMessage());
            return null;
        }
    }
    // 按行号所在的汇总行区间取汇总行名称，最后一个区间直接取最后一个名称
    private String getstrHzName(List rows_list,List headHzRow_list,String rowid)
    {
      // Example with row numbers [5,20,40] and names [A,B,C]: rowid 25 gives B because 20<25<40.
      // Rowid 50 gives C. Rowid 3, or a boundary such as 20, also gives C, since only the last
      // slot matches without a check. An empty list gives "".
      int beginrow = 0;
      int endrow = 0;
      for(int i=0;i<rows_list.size();i++)
      {
          if(i>=rows_list.size()-1)
          {
              return headHzRow_list.get(i).toString();
          }
          // Non-numeric row values throw NumberFormatException here.
          beginrow = Integer.parseInt(rows_list.get(i).toString());
          endrow = Integer.parseInt(rows_list.get(i+1).toString());
          if(beginrow < Integer.parseInt(rowid) && Integer.parseInt(rowid) < endrow)
          {
              return headHzRow_list.get(i).toString();
          }
      }
      return "";
    }
    /**
     * Needs headrow_list and autoHzRow_map from getResultHeadRow, plus both HzRow lists from
     * getResultHZRow, filled on the same object beforehand. Each output record has 12 entries:
     * row, col, data, data_type, head v_row, "0", period, mark description, year, lngmarkid,
     * lngUnitid, and lngRowID joined by "-" to a numbered suffix.
     */
    public ArrayList getResultMarkRow(String comp_code, String copy_code, String year_month, List hzrows_list, List rows_list,String o_reportcode, Connection conn) throws Exception {
        LOG.error("查询SQL：" + queryMarkValue);
        ArrayList markRow_list = new ArrayList();
        ArrayList hzrow_list = null;
        String strFristRow = "";
        String strNextRow = "";
        // Holds two kinds of key. A head row's own row maps to the last sequence number it handed
        // out, and each data row maps to the number it was given. Because the map spans all head
        // rows, a data row that was already numbered keeps its first number.
        HashMap lngrowidList = new HashMap();
        // Keys are "row_col". Because the join can return one cell several times, this keeps only
        // its first appearance across the whole run.
        HashMap rowcolList = new HashMap();
        try {
            String markname = "";
            int pid = 0;
            String strHzrow = "";
            String strMarkRows = "";
            String strHzName = "";
            boolean isAdd = false;
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(queryMarkValue);
            String syear = year_month.substring(0, 4);
            String smonth = year_month.substring(5, 7);
            String strRow = "";
            stmt.setString(1, comp_code);
            stmt.setString(2, copy_code);
            stmt.setString(3, syear);
            stmt.setString(4, smonth);
            stmt.setString(5, o_reportcode);


            for (int i = 0; i < headrow_list.size(); i++) {
                hzrow_list = (ArrayList) headrow_list.get(i);
                strFristRow = ((ArrayList) headrow_list.get(i)).get(6).toString();
                // The head row's row value must be a key of autoHzRow_map. The two parts become
                // the exclusive lower and upper row bounds.
                String[] strsRowScope = autoHzRow_map.get(strFristRow).toString().split(",");
                stmt.setString(6, strsRowScope[0]);
                stmt.setString(7, strsRowScope[1]);
                // Binds the head row's v_col, so each head row reads only its own column.
                stmt.setString(8, hzrow_list.get(1).toString());
                ResultSet rs = stmt.executeQuery();


                if (!lngrowidList.containsKey(strFristRow)) {
                    lngrowidList.put(strFristRow, 0);
                }
                if (rs != null) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int numCols = rsmd.getColumnCount();
                    String strrowkey = "";
                    String strrow = "";
                    while (rs.next()) {
                        strrowkey = rs.getObject(1).toString()+"_"+rs.getObject(2).toString();
                        // rowcolList is shared by all head rows. When a row_col pair has already
                        // been produced, only that record is skipped.
                        if(rowcolList.containsKey(strrowkey))
                        {
                            continue;
                        }
                        else
                        {
                            rowcolList.put(strrowkey, 0);
                        }

                        // Cells with data type 0 and data "0" are skipped and produce no record.
                        if (Integer.parseInt(rs.getObject(4).toString()) == 0 && rs.getObject(3).toString().equals("0")) {
                            isAdd = false;
                        } else {
                            isAdd = true;
                        }

                        if (isAdd) {
                            ArrayList rs_list1 = new ArrayList();
                            strrow = rs.getObject(1).toString();
                            for (int j = 0; j < numCols; j++) {
                                // Only the first pass of j for a new row assigns a number. For
                                // example, if head row 15 has handed out 2 numbers so far, a new
                                // data row 17 gets 3 and the counter for 15 becomes 3.
                                if (!lngrowidList.containsKey(strrow)) {
                                    pid = Integer.parseInt(lngrowidList.get(strFristRow).toString());
                                    pid++;
                                    lngrowidList.put(strFristRow, pid);
                                    lngrowidList.put(strrow, pid);
                                } else {
                                    pid = Integer.parseInt(lngrowidList.get(strrow).toString());
                                }
                                isAdd = true;
                                if (j == 4) {
                                    markname = rs.getObject(j + 1).toString().trim();
                                }
                                // The last column, markname, is left out of the record and used
                                // only in the description below.
                                if (j < numCols-1) {
                                    rs_list1.add(rs.getObject(j + 1));
                                }
                            }
                            rs_list1.add(hzrow_list.get(0));
                            rs_list1.add("0"); //units
                            rs_list1.add(smonth);

                            // The summary name is found by where this cell's row falls among the
                            // summary-row numbers from getResultHZRow.
                            strHzName = getstrHzName(headAutoHzRow_list,headHzRow_list,rs.getObject(1).toString());
                            rs_list1.add(hzrow_list.get(3).toString() + "_" + strHzName + markname); //markdesc

                            rs_list1.add(syear);
                            rs_list1.add(hzrow_list.get(2)); //id
                            rs_list1.add(hzrow_list.get(5));

                            if(!strMarkRows.equals(rs.getObject(1).toString()))
                            {
                                strMarkRows =rs.getObject(1).toString();
                                pid++;
                            }
                            // The suffix comes from this data row's entry in lngrowidList, passed
                            // to SqlPramInfo.getRowId with 4.
                            rs_list1.add(hzrow_list.get(4).toString() + "-" + SqlPramInfo.getRowId(lngrowidList.get(strrow).toString(), 4));
                            markRow_list.add(rs_list1);
                        }

                    }
                }
            }
            return markRow_list;
        } catch (SQLException e) {
            e.printStackTrace();
            closeConnection();
            LOG.error("查询源数据时出错:" + e.getMessage());
            return null;
        }
    }

    public List getZjdata_o(String sqloracle, String comp_code, String copy_code, String year_month, List list, List listtype,String o_reportcode) throws Exception {


        ResultSet rs_o = null;
        Connection conn = null;
        // Parameters go in the order company, book, year, report code, period; the getIsUpload
        // call below binds them in that order.
        String strUpload = "select isnull(is_upload,'0') from dbo.acct_def_data where comp_code = ? and copy_code = ? and acct_year = ? and report_code = ? and data_period = ?";
        String uploadYear = year_month.substring(0, 4);
        String uploadPeriod = year_month.substring(5, 7);
        String strItemCode = "";
        int pid = 0;
        try {
            conn = ConnectionPool.get();
            ArrayList rs_list = new ArrayList();
            String ischeck = getIsUpload(strUpload, conn, comp_code, copy_code, uploadYear, o_reportcode, uploadPeriod);
            // The check query returns the upload flag, read as "0" when it is null, or "" when
            // there is no row, so this early return applies when the flag is zero. A null from a
            // failed check throws here, and the catch below returns null.
            if (ischeck.equals("0")) {
                return rs_list;
            }

            // Binds only the first four parameters, so sqloracle must have exactly four
            // placeholders.
            rs_o = getResultData(sqloracle, comp_code, copy_code, year_month, list, listtype,false,conn);
            if (rs_o != null) {
                ResultSetMetaData rsmd = rs_o.getMetaData();
                int numCols = rsmd.getColumnCount();

                while (rs_o.next()) {
                    ArrayList rs_list1 = new ArrayList();
                    for (int i = 0; i < numCols; i++) {
                        // pid goes up each time the column-7 value differs from the previous
                        // row's. Values A, A, B give 1, 1, 2, so rows of one group must arrive
                        // together.
                        if (i == 6 && !strItemCode.equals(rs_o.getObject(i + 1).toString())) {
                            strItemCode = rs_o.getObject(i + 1).toString();
                            pid++;
                        }
                        // Replaces column 12 with its value joined by "-" to the result of
                        // SqlPramInfo.getRowId for the current group number; result sets with
                        // fewer columns are copied unchanged.
                        if (i == 11) {
                            rs_list1.add(rs_o.getObject(i + 1).toString() + "-" + SqlPramInfo.getRowId(String.valueOf(pid), 4));
                        } else {
                            rs_list1.add(rs_o.getObject(i + 1));
                        }
                    }
                    rs_list.add(rs_list1);
                }
            }
            return rs_list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    /**
     * 取原始数据
     * @param sqloracle oracle查询sql
     * @param comp_code 公司代码
     * @param copy_code 账簿
     * @param year_month 会计年度、期间
     * @param list 传递参数列表
     * @param listtype 参数类型
     * @throws Exception
     */
    public List getData_o(String sqloracle, String comp_code, String copy_code, String year_month, List list, List listtype, List hzrows_list, List rows_list,String o_reportcode) throws Exception {
        ResultSet rs_o = null;
        Connection conn = null;
        Boolean isAutoTable = false;
        String strUpload = "select isnull(is_upload,'0') from dbo.acct_def_data where comp_code = ? and copy_code = ? and acct_year = ? and report_code = ? and data_period = ?";
        String uploadYear = year_month.substring(0, 4);
        String uploadPeriod = year_month.substring(5, 7);
        try {
            conn = ConnectionPool.get();
            // Clears results from an earlier call, so the fields hold only what this call
            // produces.
            headrow_list = null;
            markrow_list = null;
            headHzRow_list = null;
            headAutoHzRow_list = null;
            String ischeck = getIsUpload(strUpload, conn, comp_code, copy_code, uploadYear, o_reportcode, uploadPeriod);
            // Whenever summary-row specs are given, the main SQL gets eight bound parameters, even
            // when the upload flag is not "1" and the head and mark phases are skipped.
            if (hzrows_list.size() > 0) {
                isAutoTable = true;
            }
            // The size check runs first, so a null flag is only dereferenced when specs exist;
            // that NullPointerException reaches the catch below.
            if (hzrows_list.size() > 0 && ischeck.equals("1")) {
                // The order is required: head rows and the range map must exist before
                // getResultMarkRow reads them, and so must the summary lists. The mark records are
                // left in markrow_list, not returned.
                headrow_list = getResultHeadRow(comp_code, copy_code, year_month, hzrows_list, o_reportcode,conn);
                getResultHZRow(comp_code, copy_code, year_month, rows_list, o_reportcode,conn);
                markrow_list = getResultMarkRow(comp_code, copy_code, year_month, hzrows_list, rows_list, o_reportcode,conn);
            }
            rs_o = getResultData(sqloracle, comp_code, copy_code, year_month, list, listtype,isAutoTable,conn);
        } catch (Exception e) {
            e.printStackTrace();
            ConnectionPool.release(conn);
            return null;
        }
        ArrayList rs_list = new ArrayList();
        // Each result row becomes a list of its column values in order; an empty result gives an
        // empty list, and a read failure gives null.
        try {
            if (rs_o != null) {
                ResultSetMetaData rsmd = rs_o.getMetaData();
                int numCols = rsmd.getColumnCount();

                while (rs_o.next()) {
                    ArrayList rs_list1 = new ArrayList();
                    for (int i = 0; i < numCols; i++) {
                        rs_list1.add(rs_o.getObject(i + 1));
                    }
                    rs_list.add(rs_list1);
                }
            }
            return rs_list;
        } catch (SQLException e) {
            return null;
        } finally {
            ConnectionPool.release(conn);
        }
    }

    //数据库连接使用完后关闭
    public void closeConnection() {
        //关闭语句
        if (stmt != null) {
            // Close failures are ignored, and the field is cleared only when the close succeeds.
            try {
                stmt.close();
                LOG.error("inner =====关闭源数据库 stmt连接=====");
                stmt = null;
            } catch (SQLException e) {
            }
        }
        //关闭连接
        if (innerConn != null) {
            try {
                innerConn.close();
                LOG.error("inner =====关闭源数据 innerConn连接=====");
                innerConn = null;
            } catch (SQLException e) {
            }
        }
    }


    public String getIsUpload(String sql, Connection conn) {
        // Runs the SQL with no bound parameters.
        return getIsUpload(sql, conn, new String[0]);
    }

    // 以绑定参数执行查询，返回最后一行第一列的值
    private String getIsUpload(String sql, Connection conn, String... params) {
        LOG.error("查询SQL：" + sql);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String strupload = "";
        try {
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            // If several rows come back, the last one's first column wins. No rows gives "", and a
            // query failure gives null.
            while (rs.next()) {
                strupload = rs.getObject(1).toString();
            }
            return strupload;
        } catch (SQLException e) {
            LOG.error("查询源数据时出错:" + e.getMessage());
            return null;
        } finally {
            // Closing the statement also closes its result set, so nothing from this query stays
            // open.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
