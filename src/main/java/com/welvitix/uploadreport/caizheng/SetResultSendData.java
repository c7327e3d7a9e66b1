/*
 * Writes report data into target database tables over connections passed in by the caller.
 * DeleteData empties the detail and unit tables, and SetSendData and SetSendZjData insert row
 * lists through one prepared statement per call. rptUpdateAccessTable renumbers rows, and
 * rptUploadJsp logs an upload in rpt_upload_jsp over a pooled connection. The methods that take a
 * connection turn off auto-commit, commit on success and roll back on SQLException. All methods of
 * one instance share the stmt field, which closeConnection closes, so calls on one instance must
 * not overlap.
 */
package com.welvitix.uploadreport.caizheng;

import com.welvitix.base.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SetResultSendData
{
    private Connection innerConn = null;

    /**
     * Statement most recently prepared by any method; each prepare replaces it.
     */
    private PreparedStatement stmt = null;

    private static Logger LOG = Logger.getLogger(SetResultSendData.class);

    public SetResultSendData()
    {
    }

    /*
     * 清空目标表中的数据
     */
    public boolean DeleteData(String report_type, Connection conn) throws SQLException
    {

        String delsql = "";
        try
        {
            conn.setAutoCommit(false);
            // "01" clears DataDetail_1_1 to DataDetail_1_8 and "02" clears DataDetail_1_1 to
            // DataDetail_1_9. An error on one table is logged and the loop goes on to the next.
            if (report_type.equals("01"))
            {
                for (int i = 1; i < 9; i++)
                {
                    delsql = " delete from DataDetail_1_" + i;
                    stmt = conn.prepareStatement(delsql);
                    try
                    {
                        stmt.executeUpdate();
                    } catch (SQLException e)
                    {
                        LOG.error("删除" + delsql + "时出错！");
                    }
                }
            }
            if (report_type.equals("02"))
            {
                for (int i = 1; i < 10; i++)
                {
                    delsql = " delete from DataDetail_1_" + i;
                    stmt = conn.prepareStatement(delsql);
                    try
                    {
                        stmt.executeUpdate();
                    } catch (SQLException e)
                    {
                        LOG.error("删除" + delsql + "时出错！");
                    }
                }
            }

            // unit_1 is cleared for every report type. A failure here rolls back all the deletes
            // and returns false.
            delsql = " delete from unit_1";
            stmt = conn.prepareStatement(delsql);
            stmt.executeUpdate();
            conn.commit();
            // On success the caller's connection is closed here. On failure only the statement is
            // closed.
            conn.close();
            return true;
        } catch (SQLException e)
        {
            conn.rollback();
            closeConnection();
            LOG.error("delete from DataDetail_1_时出错！");
            LOG.error(e.getMessage());
            return false;
        }
    }

    /*
     * 按 level_list 中各级长度切分编码，并用 '-' 连接
     */
    public String getCheckitemCode(List level_list, String strCheckItem)
    {
        // Each level length takes that many leading characters from what is left, capped at what
        // remains. For example, levels 2,2,3 turn 0102005 into 01-02-005, while 010 gives 01-0. An
        // empty list or an empty code gives the empty string.
        String strCheckItemCode = "";
        String strCheckItemCodes = strCheckItem;
        String strFinalItemCode = "";
        for (int i = 0; i < level_list.size(); i++)
        {
            if (!strCheckItemCodes.equals(""))
            {
                // Level entries are parsed from their toString, so a non-numeric entry throws
                // NumberFormatException.
                int len = Math.min(Integer.valueOf(level_list.get(i).toString()).intValue(), strCheckItemCodes.length());
                strCheckItemCode = strCheckItemCodes.substring(0, len);
                strCheckItemCodes = strCheckItemCodes.substring(len);
                strFinalItemCode += strCheckItemCode + '-';
            }
        }
        if (strFinalItemCode.length() > 0)
            strFinalItemCode = strFinalItemCode.substring(0, strFinalItemCode.length() - 1);
        return strFinalItemCode;
    }

    /**
     * Inserts one row per entry of list, all in one transaction. Values are bound in order with
     * SQL types chosen from listtype ("date", "num", anything else as text). The SQL needs at
     * least 13 parameters, because the level code is always bound at position 13.
     */
    public void SetSendZjData(String sql, List list, List listtype, Connection conn) throws SQLException
    {
        LOG.error("执行插入的SQL：" + sql);

        try
        {
            String strLevelCode = "";
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(sql);
            int temp = 0;
            for (int i = 0; i < list.size(); i++)
            {
                ArrayList obj_list = (ArrayList) list.get(i);
                // The last element of each row is never bound.
                for (int j = 0; j < obj_list.size() - 1; j++)
                {
                    if ("date".equals((String) listtype.get(j)))
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.TIMESTAMP);
                    else if ("num".equals((String) listtype.get(j)))
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.NUMERIC);
                    else
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.VARCHAR);

                    // 第7列为项目编码，分级后写入第13个参数
                    if (j == 6)
                    {
                        // Level lengths come from the static SqlPramInfo.level_list.
                        strLevelCode = getCheckitemCode(SqlPramInfo.level_list, obj_list.get(j).toString());
                        
                        stmt.setObject(13, strLevelCode, java.sql.Types.VARCHAR);
                    }
                }
                stmt.executeUpdate();
                temp++;
            }
            conn.commit();
            LOG.error("插入目标数据库" + temp + "条数据!");
        } catch (SQLException e)
        {
            // Rolls back, closes the statement and rethrows, so the caller sees the failure.
            conn.rollback();
            closeConnection();
            e.printStackTrace();
            LOG.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Inserts each data row, binding all but its last two elements by listtype. It then inserts
     * marker rows with a fixed 12-parameter layout on the same statement. Any exception rolls back
     * and returns false rather than throwing.
     */
    public boolean SetSendData(String sql, List list, List markrow_list, List listtype, Connection conn) throws SQLException
    {
        LOG.error("执行插入的SQL：" + sql);
        int Rowid = 0;
        String curRow = "";
        String delsql = "";
        try
        {
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(sql);
            int temp = 0;
            for (int i = 0; i < list.size(); i++)
            {
                ArrayList obj_list = (ArrayList) list.get(i);
                
                for (int j = 0; j < obj_list.size() - 2; j++)
                {
                    if ("date".equals((String) listtype.get(j)))
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.TIMESTAMP);
                    else if ("num".equals((String) listtype.get(j)))
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.NUMERIC);
                    else
                        stmt.setObject(j + 1, obj_list.get(j), java.sql.Types.VARCHAR);
                }
                stmt.executeUpdate();
                temp++;

            }

            if (markrow_list != null)
            {
                for (int i = 0; i < markrow_list.size(); i++)
                {
                    ArrayList obj_list = (ArrayList) markrow_list.get(i);
                    // Only marker entries whose value at index 3 is "1" are inserted. Indexes 6,
                    // 2, 8, 9, 10, 7 and 11 fill parameters 2, 3, 4, 6, 8, 9 and 12, and the rest
                    // are fixed at 0, -1 or null.
                    if (obj_list.get(3).toString().equals("1"))
                    {
                        stmt.setObject(1, Integer.valueOf("0"), java.sql.Types.NUMERIC);
                        stmt.setObject(2, obj_list.get(6), java.sql.Types.VARCHAR);
                        stmt.setObject(3, obj_list.get(2), java.sql.Types.VARCHAR);
                        stmt.setObject(4, obj_list.get(8), java.sql.Types.VARCHAR);
                        stmt.setObject(5, null, java.sql.Types.NUMERIC);
                        stmt.setObject(6, obj_list.get(9), java.sql.Types.NUMERIC);
                        stmt.setObject(7, null, java.sql.Types.NUMERIC);
                        stmt.setObject(8, obj_list.get(10), java.sql.Types.NUMERIC);
                        stmt.setObject(9, obj_list.get(7), java.sql.Types.VARCHAR);
                        stmt.setObject(10, null, java.sql.Types.NUMERIC);

                        // JDBC keeps bound values between executions, so any parameter above 12
                        // keeps the value from the last data row.
                        stmt.setObject(11, Integer.valueOf("-1"), java.sql.Types.NUMERIC);
                        stmt.setObject(12, obj_list.get(11), java.sql.Types.VARCHAR);

                        stmt.executeUpdate();
                        temp++;
                    }
                }
            }

            conn.commit();
            LOG.error("插入目标数据库" + temp + "条数据!");
            return true;
        } catch (SQLException e)
        {
            conn.rollback();
            closeConnection();
            e.printStackTrace();
            LOG.error(e.getMessage());
            return false;
        } catch (Exception e2)
        {
            e2.printStackTrace();
            conn.rollback();
            closeConnection();
            e2.printStackTrace();
            LOG.error(e2.getMessage());
            return false;
        }
    }

    /*
     * 按 lngrowid 的顺序重新编号，写入 strRowExtend2
     */
    public boolean rptUpdateAccessTable(String strTable, int startRow, Connection conn) throws SQLException
    {
        // For each distinct lngrowid, the subquery counts the distinct ids at or below it, which
        // gives its 1-based rank. For example, ids 10, 20 and 35 rank 1, 2 and 3.
        String strQuerySql = "select  distinct  (select  distinct  count( c.lngrowid) as lngrowid  from"
                + "(select  distinct lngrowid from " + strTable + " order by lngrowid ) c "
                + "where   c.lngrowid <=a.lngrowid)   as  new_row,a.lngrowid from   " + strTable + "  as a ";
        String strUpdateSql = "";
        List list = new ArrayList();
        int rowNum = 0;
        try
        {
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(strQuerySql);
            Statement stmtupdate = conn.createStatement();
            ResultSet rs = stmt.executeQuery();
            if (rs != null)
            {
                while (rs.next())
                {
                    // Rank plus offset: with startRow 5, those ranks become 6, 7 and 8.
                    rowNum = Integer.parseInt(rs.getObject(1).toString()) + startRow;

                    strUpdateSql = "update " + strTable + " set strRowExtend2 = '" + rowNum + "' where lngrowid = '"
                            + rs.getObject(2).toString() + "'";
                    stmtupdate.addBatch(strUpdateSql);
                }
                // All updates run as one batch and are committed together.
                stmtupdate.executeBatch();
                stmtupdate.clearBatch();
            }
            conn.commit();
            stmt.close();
            return true;
        } catch (SQLException e)
        {
            conn.rollback();
            closeConnection();
            e.printStackTrace();
            LOG.error(e.getMessage());
            return false;
        }
    }
    
    
	/**
	 * Takes a pooled connection and returns it in finally. Any exception is turned into false.
	 */
	public boolean rptUploadJsp(String comp_code, String copy_code,
			String upload_month, String ZipFileID, String rpt_name,
			String user_code, String report_type) throws SQLException 
	{
        Connection connection = null;
		try 
        {
            connection = ConnectionPool.get();
            // 先删除同月份的上报记录，再写入新记录
            String ssql = "if exists(select 1 from rpt_upload_jsp where convert(varchar(7), upload_month, 21) = ?)\n"
                    + "begin\n"
                    + "delete from rpt_upload_jsp where upload_month = ? and comp_code = ? and copy_code = ?\n"
                    + "end\n"
                    + "insert into rpt_upload_jsp(comp_code,copy_code,rep_name,upload_date,upload_user,upload_month,ZipFileID,report_type)\n";
            // upload_date is the server's current time as 19 characters. Parameters 1-2 are the
            // month, 3-4 the delete filter and 5-11 the inserted values.
            ssql += "values(?,?,?, convert(varchar(19), current_timestamp, 21),?,?,?,?)";
            LOG.error("Upload JSP Work Log SQL :" + ssql);
			stmt = connection.prepareStatement(ssql);
			stmt.setString(1, upload_month);
			stmt.setString(2, upload_month);
			stmt.setString(3, comp_code);
			stmt.setString(4, copy_code);
			stmt.setString(5, comp_code);
			stmt.setString(6, copy_code);
			stmt.setString(7, rpt_name);
			stmt.setString(8, user_code);
			stmt.setString(9, upload_month);
			stmt.setString(10, ZipFileID);
			stmt.setString(11, report_type);
			stmt.execute();
			connection.commit();
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
		finally
		{
            ConnectionPool.release(connection);
		}
		
	}


    /**
     * Closes and clears stmt and innerConn, ignoring close errors; a second call does nothing.
     */
    public void closeConnection()
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
                LOG.error("inner =====关闭local oracle stmt连接=====");
                stmt = null;
            } catch (SQLException e)
            {}
        }
        if (innerConn != null)
        {
            try
            {
                innerConn.close();
                innerConn = null;
            } catch (SQLException e)
            {}
        }
    }
}
